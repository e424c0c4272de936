/*
 * Declares the sketch details screen's only action, a tap on the message sender, streamed through
 * a shared flow to the model.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.sketchDetails

import com.esri.responder.tennineone.architecture.mvi.MviIntent

import kotlinx.coroutines.flow.MutableSharedFlow

class SketchDetailsIntent : MviIntent<SketchDetailsIntent.Action> {
    override val intentActionStream = MutableSharedFlow<Action>()

    sealed class Action : MviIntent.Action {
        object MessageSender : Action()
    }
}
