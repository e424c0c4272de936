/*
 * Gives the container a factory for the sensor report form list intent. It ignores both the scope
 * and the parameters and returns a new SensorReportFormListIntent on each call, typed as an MVI
 * intent over that screen's actions.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.report.reportFormList.sensorReport.SensorReportFormListIntent

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SensorReportFormListIntentDefinition :
    (Scope, DefinitionParameters) -> MviIntent<SensorReportFormListIntent.Action> {

    override fun invoke(
        scope: Scope,
        it: DefinitionParameters
    ): MviIntent<SensorReportFormListIntent.Action> = SensorReportFormListIntent()

}
