/*
 * Streams user actions for the mission report form list; its only action carries the chosen report
 * form.
 */
package com.esri.responder.tennineone.screen.report.reportFormList.missionReport

import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

class MissionReportFormListIntent : MviIntent<MissionReportFormListIntent.Action> {

    /**
     * With no replay or buffer, actions emitted before anyone collects are lost.
     */
    override val intentActionStream = MutableSharedFlow<Action>()

    sealed class Action : MviIntent.Action {
        class ChooseReportForm(val reportForm: ReportForm) : Action()
    }

}
