/*
 * Intent for the layers tool, whose one action type is DoSomething, which carries no data.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

class LayersToolIntent : MviIntent<LayersToolIntent.Action> {

    /**
     * With no replay or buffer, an action emitted while nothing collects is dropped.
     */
    override val intentActionStream = MutableSharedFlow<Action>()

    sealed class Action : MviIntent.Action {
        class DoSomething : Action()
    }
}
