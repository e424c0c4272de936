/*
 * Declares the single user action a sensor report form list screen can send, and the shared flow
 * through which actions are emitted.
 */
package com.esri.responder.tennineone.screen.report.reportFormList.sensorReport

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

class SensorReportFormListIntent : MviIntent<SensorReportFormListIntent.Action> {
    override val intentActionStream: MutableSharedFlow<Action> = MutableSharedFlow()

    sealed class Action : MviIntent.Action {
        object ShowInfo : Action()
    }
}
