/*
 * Builds a TeamsAndMembersSelectModel for Koin from three positional definition parameters,
 * followed by the database mediator and session info repository resolved from the scope.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.teamsAndMembers.TeamsAndMembersSelectIntent
import com.esri.responder.tennineone.screen.teamsAndMembers.TeamsAndMembersSelectModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object TeamsAndMembersSelectModelFactory :
    Function2<Scope, DefinitionParameters, MviModel<TeamsAndMembersSelectModel.ViewState, TeamsAndMembersSelectIntent.Action>> {

    /**
     * Inside with(parameters), component1 to component3 read the caller's first three parameters,
     * and their types are inferred from the model's constructor. Callers must supply them in
     * exactly that order.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MviModel<TeamsAndMembersSelectModel.ViewState, TeamsAndMembersSelectIntent.Action> = with(parameters) {
        TeamsAndMembersSelectModel(
            component1(),
            component2(),
            component3(),
            scope.get<ResponderDatabaseMediator>(),
            scope.get<ResponderSessionInfoRepository>()
        )
    }
}
