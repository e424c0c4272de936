/*
 * Builds a snapshot of a map's operational layers, with legends and sub-layer trees, and toggles
 * their visibility on that map. `init` must run first: it stores the map and fills `layers`, and
 * the show/hide methods look layers up in that list. Hiding a top-level layer removes it from the
 * map's operational layers, while showing one re-adds it. All public methods lock on the object.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool

import com.esri.arcgisruntime.layers.Layer
import com.esri.arcgisruntime.layers.LayerContent
import com.esri.arcgisruntime.layers.LegendInfo
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.responder.tennineone.common.util.await
import com.esri.responder.tennineone.common.util.checkForUnknownHostException
import com.esri.responder.tennineone.common.util.logError

object LayersTool {
    data class LayerViewState(
        val layer: LayerContent,
        val parentLayer: LayerContent? = null,
        val subLayers: List<LayerViewState> = emptyList(),
        val legendInfo: List<LegendInfo> = emptyList(),
        val error: Throwable? = null
    )

    private lateinit var arcGISMap: ArcGISMap

    lateinit var layers: List<LayerViewState>
        private set

    @Synchronized
    suspend fun init(arcGISMap: ArcGISMap) {
        this.arcGISMap = arcGISMap

        // Reversed, so the last operational layer comes first.
        layers = arcGISMap.operationalLayers.map {
            // A layer whose load or legend fetch fails still gets an entry carrying the wrapped
            // error, so one bad layer does not abort init.
            runCatching {
                it.await()
                val legends = it.fetchLegendInfosAsync().await()
                LayerViewState(layer = it, subLayers = it.getSubLayers(), legendInfo = legends)
            }.getOrElse { error -> LayerViewState(layer = it, error = Throwable("LayersTool init()", checkForUnknownHostException(error))) }
        }.reversed()
    }

    @Synchronized
    fun hideLayer(layer: Layer) {
        // Throws if the layer was not in the map when init ran.
        val layerViewState = layers.firstOrNull { it.layer == layer }!!
        layerViewState.layer.apply {
            isVisible = false

            subLayerContents.forEach { sub ->
                if (sub.canChangeVisibility()) {
                    sub.isVisible = false
                }
            }
        }

        // The entry stays in `layers`, so showLayer can find and re-add it later.
        arcGISMap.operationalLayers.remove(layer)
    }

    @Synchronized
    fun showLayer(layer: Layer) {
        val layerViewState = layers.firstOrNull { it.layer == layer }!!
        layerViewState.layer.apply {
            isVisible = true

            subLayerContents.forEach { sub ->
                if (sub.canChangeVisibility()) {
                    sub.isVisible = true
                }
            }

            // A failure to add is logged, not thrown, after visibility is already set.
            kotlin.runCatching {
                arcGISMap.operationalLayers.add(this as Layer)
            }.onFailure { logError(it) }
        }
    }

    /**
     * Only flips the flag; the map's layer collection and deeper sub layers are untouched.
     */
    @Synchronized
    fun hideSubLayer(layer: LayerContent) {
        layer.isVisible = false
    }

    @Synchronized
    fun showSubLayer(layer: LayerContent) {
        layer.isVisible = true
    }

    // Direct sub layers (each with its own nested tree), followed by all deeper sub layers flattened.
    private suspend fun LayerContent.getSubLayers(): List<LayerViewState> {
        // Example: A has sub B, which has sub C; the result is [B with subLayers [C], C].
        return subLayerContents.map { sub ->
            kotlin.runCatching {
                sub.fetchLegendInfosAsync().await()
            }.fold(
                onSuccess = { legends -> LayerViewState(layer = sub, parentLayer = this, subLayers = sub.getSubLayers(), legendInfo = legends) },
                onFailure = { error -> LayerViewState(layer = sub, parentLayer = this, subLayers = sub.getSubLayers(), error = Throwable("LayersTool LayerContent.getSubLayers()", checkForUnknownHostException(error))) }
            )
        } + subLayerContents.map { it.getSubLayers() }.flatten()
    }
}
