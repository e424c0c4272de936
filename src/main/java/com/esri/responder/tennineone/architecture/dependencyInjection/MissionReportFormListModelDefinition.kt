/*
 * Builds the mission report form list model for Koin from one String supplied by the caller and
 * two mediators taken from the scope, typed as an MVI model over its view state and actions.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.screen.report.reportFormList.missionReport.MissionReportFormListIntent
import com.esri.responder.tennineone.screen.report.reportFormList.missionReport.MissionReportFormListModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin MVI definition for the [MissionReportFormListModel].
 */
internal object MissionReportFormListModelDefinition : (Scope, DefinitionParameters) -> MviModel<MissionReportFormListModel.ViewState, MissionReportFormListIntent.Action> {
    /**
     * The first definition parameter must be a String. The database and network mediators are
     * looked up by type in this scope, so each needs a registration or building the model fails.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = MissionReportFormListModel(
        parameters.component1<String>(),
        scope.get<ResponderDatabaseMediator>(),
        scope.get<ResponderNetworkMediator>()
    )
}
