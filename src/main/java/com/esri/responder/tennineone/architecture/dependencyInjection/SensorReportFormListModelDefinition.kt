/*
 * Gives the container a factory for the sensor report form list model, typed as an MVI model over
 * that screen's view state and actions.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.report.reportFormList.sensorReport.SensorReportFormListIntent
import com.esri.responder.tennineone.screen.report.reportFormList.sensorReport.SensorReportFormListModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SensorReportFormListModelDefinition :
    (Scope, DefinitionParameters) -> MviModel<SensorReportFormListModel.ViewState, SensorReportFormListIntent.Action> {

    /**
     * Named arguments bind the first definition parameter to missionId and resolve db and network
     * from the scope by type, so callers supply only the mission identifier.
     */
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): MviModel<SensorReportFormListModel.ViewState, SensorReportFormListIntent.Action> =
        SensorReportFormListModel(
            missionId = parameters.component1(),
            db = scope.get(),
            network = scope.get()
        )

}
