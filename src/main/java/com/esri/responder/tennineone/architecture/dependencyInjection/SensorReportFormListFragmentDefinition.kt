/*
 * Registers how the container builds the sensor report form list fragment. On each call it creates
 * a new SensorReportFormListView, attaches the caller's first definition parameter as its
 * arguments, and returns it typed as an MVI fragment over that screen's view state and actions.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.screen.report.reportFormList.sensorReport.SensorReportFormListIntent
import com.esri.responder.tennineone.screen.report.reportFormList.sensorReport.SensorReportFormListModel
import com.esri.responder.tennineone.screen.report.reportFormList.sensorReport.SensorReportFormListView

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SensorReportFormListFragmentDefinition :
    (Scope, DefinitionParameters) -> MviFragment<SensorReportFormListModel.ViewState, SensorReportFormListIntent.Action> {

    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): MviFragment<SensorReportFormListModel.ViewState, SensorReportFormListIntent.Action> =
        SensorReportFormListView().apply {
            // Only the first parameter is read here, cast to the arguments property's type, so the
            // fragment's inputs must be bundled into that single value.
            arguments = parameters.component1()
        }

}
