package com.esri.responder.tennineone.architecture.dependencyInjection

import android.os.Bundle
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.screen.messages.messageFeed.MessageFeedIntent
import com.esri.responder.tennineone.screen.messages.messageFeed.MessageFeedModel
import com.esri.responder.tennineone.screen.messages.messageFeed.MessageFeedView
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object MessageFeedViewProvider :
    Function2<Scope, DefinitionParameters, MviFragment<MessageFeedModel.ViewState, MessageFeedIntent.Action>> {

    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): MviFragment<MessageFeedModel.ViewState, MessageFeedIntent.Action> {
        // The first definition parameter is taken as a nullable Bundle. A null leaves the fragment
        // without arguments, and an omitted parameter throws.
        val (arguments: Bundle?) = parameters
        // The Bundle is attached before the fragment leaves this provider, ahead of any lifecycle
        // callback.
        return MessageFeedView().apply { this.arguments = arguments }
    }
}
