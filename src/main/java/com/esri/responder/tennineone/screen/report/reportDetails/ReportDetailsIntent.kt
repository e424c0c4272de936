/*
 * Provides the report details screen's action stream, a MutableSharedFlow that carries values of
 * the sealed Action type.
 */
package com.esri.responder.tennineone.screen.report.reportDetails

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

class ReportDetailsIntent : MviIntent<ReportDetailsIntent.Action> {

    override val intentActionStream = MutableSharedFlow<Action>()

    sealed class Action : MviIntent.Action
}
