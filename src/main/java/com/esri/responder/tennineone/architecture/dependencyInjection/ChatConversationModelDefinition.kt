package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.messages.chatConversation.ChatConversationIntent
import com.esri.responder.tennineone.screen.messages.chatConversation.ChatConversationModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * [Scope] definition of the [MviModel] for application specific [ChatConversationModel].
 *
 * @see [ChatConversationModel]
 */
internal object ChatConversationModelDefinition
    : Function2<Scope, DefinitionParameters, MviModel<ChatConversationModel.ViewState, ChatConversationIntent.Action>> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): MviModel<ChatConversationModel.ViewState, ChatConversationIntent.Action> {
        // Four positional parameters: key, recipients' name, chat participants and notify
        // participants. Only the key is declared nullable, so null may be passed in the first slot
        // but not in the others.
        val (
            key: String? ,
            recipientsName: String,
            chatParticipants: Set<String>,
            notifyParticipants: Set<String>,
        ) = parameters

        // All four collaborators, including the service receiver, come from the scope by type and
        // must be declared there.
        return ChatConversationModel(
            key = key,
            recipientsName = recipientsName,
            chatParticipants = chatParticipants,
            notifyParticipants = notifyParticipants,
            responderDatabaseMediator = scope.get(),
            responderSessionInfoManager = scope.get(),
            responderServiceReceiver = scope.get(),
            responderNetworkMediator = scope.get()
        )
    }
}
