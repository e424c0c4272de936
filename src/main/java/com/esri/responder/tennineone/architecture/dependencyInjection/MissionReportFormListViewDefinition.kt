/*
 * Creates the mission report form list fragment for Koin and hands the caller's input to it as
 * fragment arguments.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.screen.report.reportFormList.missionReport.MissionReportFormListIntent
import com.esri.responder.tennineone.screen.report.reportFormList.missionReport.MissionReportFormListModel
import com.esri.responder.tennineone.screen.report.reportFormList.missionReport.MissionReportFormListView

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin MVI definition for the [MissionReportFormListView].
 */
internal object MissionReportFormListViewDefinition :
    (Scope, DefinitionParameters) -> MviFragment<MissionReportFormListModel.ViewState, MissionReportFormListIntent.Action> {
    /**
     * The first definition parameter becomes the arguments Bundle. The fragment is built with its
     * no-argument constructor, so its input lives only in these arguments, which Android keeps
     * when it recreates a fragment.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) =
        MissionReportFormListView().apply { arguments = parameters.component1() } // Assign the Bundle arguments to the view
}
