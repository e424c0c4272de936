/*
 * Keeps the tapped points of a measured line and the line's great-circle length. Each AddPoint
 * appends to the point list and recomputes the length over the whole list. Clear empties the list
 * and sets the length to 0. The mission title is read once, at construction, for the toolbar.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.measure

import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Measures the length of a line tapped point by point on the map, along the earth's surface.
 */
class MeasureModel(
    missionId: String,
    responderDatabaseMediator: ResponderDatabaseMediator
) : MviModel<MeasureModel.ViewState, MeasureIntent.Action> {

    override var parentJob = ParentJob()

    /**
     * A mission that is not found gives an empty title.
     */
    override val viewStateStream = MutableStateFlow(
        ViewState(missionTitle = responderDatabaseMediator.missionDao.getById(missionId)?.title ?: "")
    )

    override fun observeActions(flow: Flow<MeasureIntent.Action>) {
        flow.onEach { action ->
            val state = viewStateStream.value
            // Each action derives the next state from the current one. Actions are collected on
            // the UI dispatcher in a scope tied to a child of parentJob.
            viewStateStream.value = when (action) {
                is MeasureIntent.Action.AddPoint -> {
                    val points = state.points + action.point
                    state.copy(points = points, lengthMeters = length(points))
                }
                is MeasureIntent.Action.Clear -> state.copy(points = emptyList(), lengthMeters = 0.0)
            }
        }.launchIn(CoroutineScope(CoroutineDispatchers.UI + parentJob.child()))
    }

    /** The great-circle length of the line through [points], in metres. */
    private fun length(points: List<Point>): Double = points
        .map { GeometryEngine.project(it, SpatialReferences.getWgs84()) as Point }
        .zipWithNext { a, b -> distance(a, b) }
        .sum()

    /**
     * Computes the haversine distance on a sphere of EARTH_RADIUS_METERS, with x as longitude and
     * y as latitude in degrees, which is why length projects every point to WGS84 first. Fewer
     * than two points give no pairs and a length of 0. Two points on the equator one degree of
     * longitude apart give h ≈ 7.615e-5 and a distance of about 111,195 m.
     */
    private fun distance(a: Point, b: Point): Double {
        val lat1 = Math.toRadians(a.y)
        val lat2 = Math.toRadians(b.y)
        val h = sin((lat2 - lat1) / 2).pow(2) +
            cos(lat1) * cos(lat2) * sin(Math.toRadians(b.x - a.x) / 2).pow(2)
        return 2 * EARTH_RADIUS_METERS * asin(sqrt(h))
    }

    data class ViewState(
        val missionTitle: String,
        val points: List<Point> = emptyList(),
        val lengthMeters: Double = 0.0
    ) : MviModel.ViewState

    companion object {
        private const val EARTH_RADIUS_METERS = 6371008.8
    }
}
