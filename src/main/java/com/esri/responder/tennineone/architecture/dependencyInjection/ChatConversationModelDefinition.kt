package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.database.entity.common.TeamInfo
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
        // Four positional parameters: mission id, conversation key, member user names and team
        // infos. All but the mission id may be null.
        val (
            missionId: String,
            conversationKey: String?,
            chatMemberUserNames: Set<String>?,
            teamInfoSet: Set<TeamInfo>?,
        ) = parameters

        // All four collaborators, including the service receiver, come from the scope by type and
        // must be declared there.
        return ChatConversationModel(
            missionId = missionId,
            conversationKey = conversationKey,
            chatMemberUserNames = chatMemberUserNames,
            teamInfoSet = teamInfoSet,
            db = scope.get(),
            sessionInfoRepository = scope.get(),
            responderServiceReceiver = scope.get(),
            network = scope.get()
        )
    }
}
