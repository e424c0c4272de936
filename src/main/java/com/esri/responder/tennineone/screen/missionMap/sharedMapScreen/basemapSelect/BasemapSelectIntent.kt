/*
 * Carries the basemap tapped in the selection sheet as a SelectBasemap action, through a shared
 * flow that the model collects.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.basemapSelect

import com.esri.responder.tennineone.architecture.database.entity.common.BasemapType
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

class BasemapSelectIntent : MviIntent<BasemapSelectIntent.Action> {
    sealed class Action : MviIntent.Action {
        class SelectBasemap(val basemapType: BasemapType) : Action()
    }

    override val intentActionStream: MutableSharedFlow<Action> = MutableSharedFlow()
}
