/*
 * Builds a MembersAndTeamsModel for Koin from two caller-supplied definition parameters plus three
 * bindings from the scope: the session info repository, database mediator and network mediator.
 * Inside with(parameters), component1 and component2 refer to the parameters, while scope.get
 * resolves the shared bindings.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.screen.missionOverview.membersAndTeams.MembersAndTeamsIntent
import com.esri.responder.tennineone.screen.missionOverview.membersAndTeams.MembersAndTeamsModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MembersAndTeamsModelFactory :
    Function2<Scope, DefinitionParameters, MviModel<MembersAndTeamsModel.ViewState, MembersAndTeamsIntent.Action>> {

    /**
     * The first two definition parameters are passed by position, and their types are inferred
     * from the model's constructor. Callers must supply them in that order.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MviModel<MembersAndTeamsModel.ViewState, MembersAndTeamsIntent.Action> = with(parameters) {
        MembersAndTeamsModel(
            component1(),
            component2(),
            scope.get<ResponderSessionInfoRepository>(),
            scope.get<ResponderDatabaseMediator>(),
            scope.get<ResponderNetworkMediator>()
        )
    }
}
