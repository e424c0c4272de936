/*
 * Map actions of the drop point screen: DropPoint and ReturnResult carry a map point, DeletePoint
 * carries none; each is emitted on a shared flow without replay.
 */
package com.esri.responder.tennineone.screen.report.dropPoint

import com.esri.arcgisruntime.geometry.Point
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

class DropPointIntent : MviIntent<DropPointIntent.Action> {

    override val intentActionStream = MutableSharedFlow<Action>()

    sealed class Action : MviIntent.Action {
        class DropPoint(val point: Point) : Action()
        class DeletePoint : Action()
        class ReturnResult(val point: Point) : Action()
    }
}
