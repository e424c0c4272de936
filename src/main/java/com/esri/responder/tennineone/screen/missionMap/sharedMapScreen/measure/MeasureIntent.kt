package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.measure

import com.esri.arcgisruntime.geometry.Point
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

class MeasureIntent : MviIntent<MeasureIntent.Action> {
    sealed class Action : MviIntent.Action {
        /** A point tapped on the map, the next vertex of the measured line. */
        class AddPoint(val point: Point) : Action()
        object Clear : Action()
    }

    override val intentActionStream: MutableSharedFlow<Action> = MutableSharedFlow()
}
