/*
 * Supplies a new report form intent on every lookup. It reads neither the scope nor the
 * parameters, so callers need to pass none.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.report.reportForm.ReportFormIntent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ReportFormIntentProvider
    : (Scope, DefinitionParameters) -> MviIntent<ReportFormIntent.Action> {
    override fun invoke(
            scope: Scope,
            it: DefinitionParameters
    ): MviIntent<ReportFormIntent.Action> =
            ReportFormIntent()
}
