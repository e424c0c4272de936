/*
 * Gives Koin a builder function that creates the report form list tab intent, typed as an MVI
 * intent over its actions.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.report.reportFormList.ReportFormListTabIntent

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin MVI definition for the [ReportFormListTabIntent].
 */
internal object ReportFormListTabIntentDefinition :
    (Scope, DefinitionParameters) -> MviIntent<ReportFormListTabIntent.Action> {
    /**
     * The inferred return type is the concrete intent, which must implement that MVI interface for
     * this override to compile.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = ReportFormListTabIntent()
}
