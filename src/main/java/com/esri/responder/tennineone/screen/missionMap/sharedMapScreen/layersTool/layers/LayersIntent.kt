package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.layers

import com.esri.arcgisruntime.layers.LayerContent
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

class LayersIntent : MviIntent<LayersIntent.Action> {
    sealed class Action : MviIntent.Action {
        /** Reads the layers of the map shown. */
        class LoadLayers(val arcGISMap: ArcGISMap) : Action()
        /** Shows or hides a layer (a map layer, or a sublayer of one). */
        class SetLayerVisible(val layer: LayerContent, val isVisible: Boolean) : Action()
    }

    override val intentActionStream: MutableSharedFlow<Action> = MutableSharedFlow()
}
