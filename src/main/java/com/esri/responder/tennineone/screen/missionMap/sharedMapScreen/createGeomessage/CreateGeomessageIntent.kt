package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.createGeomessage

import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.Polyline
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

class CreateGeomessageIntent : MviIntent<CreateGeomessageIntent.Action> {
    sealed class Action : MviIntent.Action {
        /** Removes the sketch. */
        object Delete : Action()
        /** Fills or empties a closed smart shape. */
        object ToggleFill : Action()
        /** Goes back from a smart shape to the free-hand drawing it was made from. */
        object RevertSmartShape : Action()
        class SetColor(val color: Int) : Action()
        /** Turns the free-hand drawing into a circle, rectangle or straight line. */
        class SmartShape(val shapeFit: CreateGeomessageModel.ViewState.ShapeFit) : Action()
        class SendChat(val message: String, val localAttachmentFilePaths: Set<String>) : Action()
        class SetPoint(val point: Point) : Action()
        class SetDrawing(val polyline: Polyline) : Action()
    }

    override val intentActionStream: MutableSharedFlow<Action> = MutableSharedFlow()
}
