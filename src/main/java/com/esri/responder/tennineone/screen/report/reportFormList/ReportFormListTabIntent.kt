/*
 * Defines the tab's action type and the shared flow on which those actions are emitted for
 * observers.
 */
package com.esri.responder.tennineone.screen.report.reportFormList

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

class ReportFormListTabIntent : MviIntent<ReportFormListTabIntent.Action> {

    sealed class Action : MviIntent.Action

// region Intent Binding
    override val intentActionStream = MutableSharedFlow<Action>()
// endregion
}
