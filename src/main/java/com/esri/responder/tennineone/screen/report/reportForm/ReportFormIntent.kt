/*
 * Carries user actions from the report form screen into the MVI layer: the screen emits an Action
 * into a shared flow, and its collectors receive it. SubmitReport bundles each answered question
 * with its answer and the attachments.
 */
package com.esri.responder.tennineone.screen.report.reportForm

import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.mvi.MviIntent

import kotlinx.coroutines.flow.MutableSharedFlow

class ReportFormIntent : MviIntent<ReportFormIntent.Action> {

    sealed class Action : MviIntent.Action {

        class SubmitReport(
            val questionAnswerMap: Map<ReportForm.Question, Report.Answer>,
            val attachments: Collection<Attachment>
        ) : Action()

    }

    /**
     * With the default MutableSharedFlow settings there is no replay or buffer, so emit suspends
     * until every collector takes the value, and a value emitted while nobody collects is lost.
     */
    override val intentActionStream =
        MutableSharedFlow<Action>()

}
