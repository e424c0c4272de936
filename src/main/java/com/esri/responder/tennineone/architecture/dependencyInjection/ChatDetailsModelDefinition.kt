package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.database.entity.common.TeamInfo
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
        // Parameters are read by position, so the caller must pass the mission id, the user names,
        // then the team infos in this order. For the sets, only the Set type itself is checked at
        // runtime.
        val (
            missionId: String,
            userNames: Set<String>,
            teamInfos: Set<TeamInfo>
        ) = parameters

        // The three mediators are resolved from the scope by their type, so each must be declared
        // there.
        return ChatDetailsModel(
            missionId = missionId,
            userNames = userNames,
            teamInfos = teamInfos,
            db = scope.get(),
            sessionDb = scope.get(),
            network = scope.get()
        )
    }
}
