/*
 * Koin definition that returns a fresh MessageFeedIntent on every call, typed as the generic
 * MviIntent for message-feed actions, without reading the scope or definition parameters.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.messages.messageFeed.MessageFeedIntent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object MessageFeedIntentProvider :
    Function2<Scope, DefinitionParameters, MviIntent<MessageFeedIntent.Action>> {

    override fun invoke(
        scope: Scope,
        it: DefinitionParameters
    ): MviIntent<MessageFeedIntent.Action> {
        return MessageFeedIntent()
    }
}
