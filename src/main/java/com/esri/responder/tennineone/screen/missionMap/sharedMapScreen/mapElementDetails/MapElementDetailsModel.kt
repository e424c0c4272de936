/*
 * Holds a fixed view state built once from the MapElement, and no action ever changes it.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.mapElementDetails

import com.esri.arcgisruntime.geometry.Geometry
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.util.toLocation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * One identified map element: its title, description and location (the centre of its geometry).
 */
class MapElementDetailsModel(mapElement: MapElement) :
    MviModel<MapElementDetailsModel.ViewState, MapElementDetailsIntent.Action> {

    override var parentJob = ParentJob()

    /**
     * The location is the centre of the geometry's extent. If the JSON cannot be parsed or any
     * step throws, runCatching turns the location into null and the view shows it as unknown.
     */
    override val viewStateStream = MutableStateFlow(
        ViewState(
            mapElement = mapElement,
            location = runCatching { Geometry.fromJson(mapElement.geometryJson).extent.center.toLocation("") }.getOrNull()
        )
    )

    override fun observeActions(flow: Flow<MapElementDetailsIntent.Action>) = Unit

    data class ViewState(val mapElement: MapElement, val location: Location?) : MviModel.ViewState
}
