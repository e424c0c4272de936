package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.messages.chatDetails.ChatDetailsIntent
import com.esri.responder.tennineone.screen.messages.chatDetails.ChatDetailsModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * [Scope] definition of the [MviModel] for application specific [ChatDetailsModel].
 *
 * @see [ChatDetailsModel]
 */
internal object ChatDetailsModelDefinition
    : Function2<Scope, DefinitionParameters, MviModel<ChatDetailsModel.ViewState, ChatDetailsIntent.Action>> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): MviModel<ChatDetailsModel.ViewState, ChatDetailsIntent.Action> {
        // Parameters are read by position, so the caller must pass key, chat participants, then
        // notify participants in this order. For the sets, only the Set type itself is checked at
        // runtime.
        val (
            key: String,
            chatParticipants: Set<String>,
            notifyParticipants: Set<String>
        ) = parameters

        // The three mediators are resolved from the scope by their type, so each must be declared
        // there.
        return ChatDetailsModel(
            key = key,
            chatParticipants = chatParticipants,
            notifyParticipants = notifyParticipants,
            responderDatabaseMediator = scope.get(),
            responderSessionInfoManager = scope.get(),
            responderNetworkMediator = scope.get()
        )
    }
}
