/*
 * Acts as the Koin factory function for the report form fragment and creates a new view for each
 * lookup.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.screen.report.reportForm.ReportFormIntent
import com.esri.responder.tennineone.screen.report.reportForm.ReportFormModel
import com.esri.responder.tennineone.screen.report.reportForm.ReportFormView
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ReportFormFragmentProvider
    : (Scope, DefinitionParameters) -> MviFragment<ReportFormModel.ViewState, ReportFormIntent.Action> {
    // The first lookup parameter is assigned to the fragment's arguments. Any further parameters,
    // and the scope, are ignored.
    override fun invoke(
            scope: Scope,
            definitionParameters: DefinitionParameters
    ): MviFragment<ReportFormModel.ViewState, ReportFormIntent.Action> =
            ReportFormView().apply { arguments = definitionParameters.component1() }
}
