/*
 * Turns the map's layers into check-box rows and applies visibility changes. Each action first
 * goes through LayersTool: LoadLayers calls init with the map, and SetLayerVisible calls one of
 * its four show or hide methods. The model then rebuilds the whole row list from
 * LayersTool.layers, so the rows mirror what LayersTool holds after the call. Actions are
 * collected on the UI dispatcher in parentJob's scope.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.layers

import com.esri.arcgisruntime.layers.Layer
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.LayersTool
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * The mission map's layers (through LayersTool) and their visibility.
 */
class LayersModel(
    missionId: String,
    db: ResponderDatabaseMediator
) : MviModel<LayersModel.ViewState, LayersIntent.Action> {

    override var parentJob = ParentJob()

    override val viewStateStream = MutableStateFlow(ViewState())

    override fun observeActions(flow: Flow<LayersIntent.Action>) {
        flow.onEach { action ->
            when (action) {
                is LayersIntent.Action.LoadLayers -> {
                    LayersTool.init(action.arcGISMap)
                    viewStateStream.value = ViewState(LayersTool.layers.toRows())
                }
                is LayersIntent.Action.SetLayerVisible -> {
                    val layer = action.layer
                    // Order matters here: a LayerContent that is a Layer goes to showLayer or
                    // hideLayer, and anything else is treated as a sublayer. The row's checked
                    // state is read back from each layer's isVisible, not taken from the action.
                    when {
                        layer is Layer && action.isVisible -> LayersTool.showLayer(layer)
                        layer is Layer -> LayersTool.hideLayer(layer)
                        action.isVisible -> LayersTool.showSubLayer(layer)
                        else -> LayersTool.hideSubLayer(layer)
                    }
                    viewStateStream.value = ViewState(LayersTool.layers.toRows())
                }
            }
        }.launchIn(parentJob.scope(CoroutineDispatchers.UI))
    }

    /** Each layer followed by its direct sublayers, one level in. */
    private fun List<LayersTool.LayerViewState>.toRows(): List<Row> = flatMap { layer ->
        listOf(Row(layer, 0, layer.layer.isVisible)) +
            layer.subLayers.filter { it.parentLayer == layer.layer }.map { Row(it, 1, it.layer.isVisible) }
    }

    /**
     * Depth is 0 for a layer and 1 for a sublayer. toRows drops sublayers whose parentLayer is not
     * the top layer, so layer A with sublayers B (parent A) and C (parent B) gives rows A at 0 and
     * B at 1.
     */
    data class Row(val layerViewState: LayersTool.LayerViewState, val depth: Int, val isVisible: Boolean)

    data class ViewState(val rows: List<Row> = emptyList()) : MviModel.ViewState
}
