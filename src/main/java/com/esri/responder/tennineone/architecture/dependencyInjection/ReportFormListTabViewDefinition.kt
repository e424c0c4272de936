/*
 * Creates the report form list tab fragment for Koin and passes the caller's Bundle to it as its
 * fragment arguments.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.screen.report.reportFormList.ReportFormListTabIntent
import com.esri.responder.tennineone.screen.report.reportFormList.ReportFormListTabModel
import com.esri.responder.tennineone.screen.report.reportFormList.ReportFormListTabView

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin MVI definition for the [ReportFormListTabView].
 */
internal object ReportFormListTabViewDefinition :
    (Scope, DefinitionParameters) -> MviFragment<ReportFormListTabModel.ViewState, ReportFormListTabIntent.Action> {
    /**
     * apply sets the arguments on the fresh instance before it is returned, so the fragment holds
     * them before it is ever attached.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) =
        ReportFormListTabView().apply { arguments = parameters.component1() } // Assign the Bundle arguments to the view
}
