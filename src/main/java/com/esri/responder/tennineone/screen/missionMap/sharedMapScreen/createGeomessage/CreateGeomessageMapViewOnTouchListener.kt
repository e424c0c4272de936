/*
 * Turns touches on the map view into a geomessage sketch and keeps the graphics that show it. In
 * point mode, events go to the default map listener, whose confirmed single tap reports a point
 * through onPointCreated. In drawing mode, onTouch consumes every event itself, builds a stroke
 * and reports the finished polyline through onDrawingCreated. The setters and removers are called
 * from outside to show the sketch the model holds, and each replaces its single graphic in
 * graphicsOverlay.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.createGeomessage

import android.view.MotionEvent
import android.view.View
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.PointCollection
import com.esri.arcgisruntime.geometry.Polygon
import com.esri.arcgisruntime.geometry.Polyline
import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.arcgisruntime.symbology.SimpleLineSymbol
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol

/**
 * Sketches on the map: in point mode a tap places the point, otherwise a finger drag draws a
 * free-hand line. The sketch is drawn into [graphicsOverlay].
 */
class CreateGeomessageMapViewOnTouchListener(
    private val onPointCreated: (Point) -> Unit,
    private val onDrawingCreated: (Polyline) -> Unit,
    private val graphicsOverlay: GraphicsOverlay,
    private val color: Int,
    private val mapView: MapView
) : DefaultMapViewOnTouchListener(mapView.context, mapView) {

    /**
     * Decides how onTouch routes events and which graphic hasSketch checks.
     */
    var isCreatePointMode = true

    private var pointGraphic: Graphic? = null
    private var drawingGraphic: Graphic? = null
    /**
     * Vertices of the stroke in progress, in map coordinates. It is null between strokes, so a
     * MOVE or UP without a prior DOWN adds nothing.
     */
    private var strokePoints: PointCollection? = null

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // In point mode the default listener keeps handling panning and zooming, and it detects
        // the tap.
        if (isCreatePointMode) return super.onTouch(view, event)
        // A screen position with no map location consumes the event without drawing anything.
        val mapPoint = mapView.screenToLocation(android.graphics.Point(event.x.toInt(), event.y.toInt()))
            ?: return true
        when (event.actionMasked) {
            // The stroke takes the spatial reference of its first point.
            MotionEvent.ACTION_DOWN -> strokePoints = PointCollection(mapPoint.spatialReference).apply { add(mapPoint) }
            // Each move redraws the whole stroke so far as an unfilled line in the listener's
            // colour; for example, the fifth move shows a polyline of six vertices.
            MotionEvent.ACTION_MOVE -> strokePoints?.let {
                it.add(mapPoint)
                setDrawing(Polyline(it), color, false)
            }
            // Lifting the finger adds the last vertex and clears the stroke before reporting it,
            // so the next DOWN starts a new stroke.
            MotionEvent.ACTION_UP -> strokePoints?.let {
                it.add(mapPoint)
                strokePoints = null
                if (it.size() > 1) onDrawingCreated(Polyline(it))
            }
            // A cancelled gesture drops the stroke without reporting it, and the line drawn so far
            // stays on the overlay.
            MotionEvent.ACTION_CANCEL -> strokePoints = null
        }
        // Returning true without calling the default listener keeps the map from panning while the
        // finger draws.
        return true
    }

    /**
     * Reached through the default listener's gesture handling, which onTouch bypasses outside
     * point mode. A tap with no map location is not consumed.
     */
    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
        val point = mapView.screenToLocation(android.graphics.Point(event.x.toInt(), event.y.toInt())) ?: return false
        onPointCreated(point)
        return true
    }

    /**
     * Size 12 matches the marker size written into the sent sketch JSON.
     */
    fun setPoint(point: Point, color: Int) {
        removePoint()
        pointGraphic = Graphic(point, SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, color, 12f)).also {
            graphicsOverlay.graphics.add(it)
        }
    }

    fun removePoint() {
        pointGraphic?.let { graphicsOverlay.graphics.remove(it) }
        pointGraphic = null
    }

    fun setDrawing(geometry: Geometry, color: Int, filled: Boolean) {
        // Removing the old graphic first keeps at most one drawing graphic on the overlay, so each
        // move replaces the line instead of stacking a new one.
        removeDrawing()
        // A filled area gets a wider outline; the sent sketch carries the fill itself.
        val symbol = SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, color, if (filled && geometry is Polygon) 6f else 3f)
        drawingGraphic = Graphic(geometry, symbol).also { graphicsOverlay.graphics.add(it) }
    }

    fun removeDrawing() {
        drawingGraphic?.let { graphicsOverlay.graphics.remove(it) }
        drawingGraphic = null
    }

    /**
     * Checks only the graphic that belongs to the current mode; a drawing left on the map does not
     * count in point mode.
     */
    fun hasSketch(): Boolean = if (isCreatePointMode) pointGraphic != null else drawingGraphic != null
}
