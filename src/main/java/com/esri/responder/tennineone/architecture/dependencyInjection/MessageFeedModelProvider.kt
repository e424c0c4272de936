/*
 * Koin definition that builds a new MessageFeedModel on every call, exposed as the generic
 * MviModel for message-feed state and actions, from one caller-supplied id plus dependencies taken
 * from the scope.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.messages.messageFeed.MessageFeedIntent
import com.esri.responder.tennineone.screen.messages.messageFeed.MessageFeedModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object MessageFeedModelProvider :
    Function2<Scope, DefinitionParameters, MviModel<MessageFeedModel.ViewState, MessageFeedIntent.Action>> {

    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): MviModel<MessageFeedModel.ViewState, MessageFeedIntent.Action> {
        // The id is read from the first definition parameter by position and is typed as a
        // non-null String.
        val (id: String) = parameters
        // The three dependencies after the id are resolved from the scope by the constructor's
        // expected types.
        return MessageFeedModel(
            id,
            scope.get(),
            scope.get(),
            scope.get()
        )
    }
}
