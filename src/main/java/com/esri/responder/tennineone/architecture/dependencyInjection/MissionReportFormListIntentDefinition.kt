/*
 * Gives Koin a builder function that creates the mission report form list intent, typed as an MVI
 * intent over its actions.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.report.reportFormList.missionReport.MissionReportFormListIntent

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin MVI definition for the [MissionReportFormListIntent].
 */
internal object MissionReportFormListIntentDefinition :
    (Scope, DefinitionParameters) -> MviIntent<MissionReportFormListIntent.Action> {
    /**
     * Ignores both scope and parameters; every call builds a new intent.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = MissionReportFormListIntent()
}
