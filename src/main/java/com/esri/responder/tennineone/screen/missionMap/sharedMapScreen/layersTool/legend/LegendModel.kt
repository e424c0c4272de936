/*
 * Builds one legend entry per layer and per sublayer after LayersTool.init is given the map.
 * Unlike the layers screen, every sublayer in subLayers is listed right after its layer, whatever
 * its parentLayer, so layer A with sublayers B and C gives A, B, C. Each entry keeps the layer's
 * name, its legendInfo list and any error. Actions run on the UI dispatcher.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.legend

import com.esri.arcgisruntime.layers.LegendInfo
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
 * The legend of each layer and sublayer of the mission map.
 */
class LegendModel(
    missionId: String,
    db: ResponderDatabaseMediator
) : MviModel<LegendModel.ViewState, LegendIntent.Action> {

    override var parentJob = ParentJob()

    override val viewStateStream = MutableStateFlow(ViewState())

    override fun observeActions(flow: Flow<LegendIntent.Action>) {
        flow.onEach { action ->
            when (action) {
                is LegendIntent.Action.LoadLegend -> {
                    LayersTool.init(action.arcGISMap)
                    viewStateStream.value = ViewState(LayersTool.layers.flatMap { layer ->
                        listOf(layer) + layer.subLayers
                    }.map { LayerLegend(it.layer.name, it.legendInfo, it.error) })
                }
            }
        }.launchIn(parentJob.scope(CoroutineDispatchers.UI))
    }

    /**
     * A non-null error makes the view swap the title for the error string built from the layer's
     * name.
     */
    data class LayerLegend(val layerName: String, val legendInfo: List<LegendInfo>, val error: Throwable?)

    data class ViewState(val legends: List<LayerLegend> = emptyList()) : MviModel.ViewState
}
