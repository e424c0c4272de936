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
        // Read by position, team GUID first and member GUID second. Both are String, so swapping
        // them at the call site still compiles but feeds each value to the wrong argument.
        val (
            teamGuid: String,
            memberGuid:
            String,
        ) = parameters

        // The mediators are resolved from the scope by type, and the scope must provide all three.
        return MemberDetailsModel(
            teamGuid = teamGuid,
            memberGuid = memberGuid,
            responderDatabaseMediator = scope.get(),
            responderSessionInfoManager = scope.get(),
            responderNetworkMediator = scope.get(),
        )
    }
}
