/*
 * Builds the report details fragment for Koin lookups. The provider object is the factory function
 * that receives the scope and the lookup parameters.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.screen.report.reportDetails.ReportDetailsIntent
import com.esri.responder.tennineone.screen.report.reportDetails.ReportDetailsModel
import com.esri.responder.tennineone.screen.report.reportDetails.ReportDetailsView
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ReportDetailsFragmentProvider
    : (Scope, DefinitionParameters) -> MviFragment<ReportDetailsModel.ViewState, ReportDetailsIntent.Action> {
    // The first lookup parameter becomes the fragment's arguments, so callers must pass it first.
    // The scope is not consulted.
    override fun invoke(
            scope: Scope,
            definitionParameters: DefinitionParameters
    ): MviFragment<ReportDetailsModel.ViewState, ReportDetailsIntent.Action> =
            ReportDetailsView().apply { arguments = definitionParameters.component1() }
}
