/*
 * Koin definition that creates a new ChatDetailsView fragment on every call, exposed as the
 * generic MviFragment for chat-details state and actions; as an object implementing Function2 it
 * can be passed directly where Koin expects a definition lambda, and the scope is unused.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import android.os.Bundle
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.screen.messages.chatDetails.ChatDetailsIntent
import com.esri.responder.tennineone.screen.messages.chatDetails.ChatDetailsModel
import com.esri.responder.tennineone.screen.messages.chatDetails.ChatDetailsView
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ChatDetailsViewProvider :
    Function2<Scope, DefinitionParameters, MviFragment<ChatDetailsModel.ViewState, ChatDetailsIntent.Action>> {

    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): MviFragment<ChatDetailsModel.ViewState, ChatDetailsIntent.Action> {
        // The Bundle is read from the first definition parameter by position, so callers must pass
        // it first; a null value leaves the fragment without arguments.
        val (arguments: Bundle?) = parameters
        return ChatDetailsView().apply { this.arguments = arguments }
    }
}
