/*
 * Builds a MissionDetailsModel for Koin from a String, taken as the first definition parameter,
 * and the database mediator resolved from the scope.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.missionOverview.details.MissionDetailsIntent
import com.esri.responder.tennineone.screen.missionOverview.details.MissionDetailsModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MissionDetailsModelFactory :
    Function2<Scope, DefinitionParameters, MviModel<MissionDetailsModel.ViewState, MissionDetailsIntent.Action>> {

    /**
     * The caller must pass the String first when requesting this model. The database mediator is
     * the only dependency taken from the scope.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MviModel<MissionDetailsModel.ViewState, MissionDetailsIntent.Action> = MissionDetailsModel(
        parameters.component1<String>(),
        scope.get<ResponderDatabaseMediator>()
    )
}
