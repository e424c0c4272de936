package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.missionOverview.memberDetails.MemberDetailsIntent
import com.esri.responder.tennineone.screen.missionOverview.memberDetails.MemberDetailsModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * [Scope] definition of the [MviModel] for application specific [MemberDetailsModel].
 *
 * @see [MemberDetailsModel]
 */
internal object MemberDetailsModelDefinition
    : Function2<Scope, DefinitionParameters, MviModel<MemberDetailsModel.ViewState, MemberDetailsIntent.Action>> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): MviModel<MemberDetailsModel.ViewState, MemberDetailsIntent.Action> {
        // Read by position: the mission id first, the member username second, as the view passes
        // them.
        val (
            missionId: String,
            memberUsername: String,
        ) = parameters
        // The mediators are resolved from the scope by type, and the scope must provide all three.
        return MemberDetailsModel(
            missionId = missionId,
            memberUsername = memberUsername,
            db = scope.get(),
            sessionInfo = scope.get(),
            network = scope.get(),
        )
    }
}
