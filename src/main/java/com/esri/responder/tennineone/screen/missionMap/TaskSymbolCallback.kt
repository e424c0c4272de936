/*
 * Puts a task's marker on the overlay once its picture-symbol future completes. The marker uses
 * the loaded symbol or falls back to the task's default graphic. It is tagged with the task id and
 * a symbol name. It then replaces whatever graphic the map tracks for that id.
 */
package com.esri.responder.tennineone.screen.missionMap

import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.network.arcgis.toPoint
import com.esri.responder.tennineone.common.util.FutureResult
import com.esri.responder.tennineone.common.util.defaultTaskSymbol

internal class TaskSymbolCallback(
    private val item: Task,
    private val tasks: List<Task>,
    private val graphicMap: Map<String, Graphic>,
    private val graphicsInfo: MapItemsView.GraphicsInfo) : (FutureResult<PictureMarkerSymbol>) -> Unit {
    override fun invoke(symbolResult: FutureResult<PictureMarkerSymbol>) {
        if (symbolResult.result != null) {
            val graphic = Graphic(
                item.location.toPoint(SpatialReferences.getWgs84()), symbolResult.result
            )
            graphic.run { attributes["graphic_id"] = item.id; attributes["symbol_name"] = item.status.tag }
            val graphicInMap = graphicMap[item.id]
            // Removal runs only if the overlay still holds the tracked graphic, so a stale map
            // entry is skipped. Either way, the new graphic is added once per task id.
            if (graphicInMap != null && graphicsInfo.graphicsOverlay.graphics.contains(graphicInMap)) {
                graphicsInfo.graphicsOverlay.graphics.remove(graphicInMap)
            }
            graphicsInfo.graphicsOverlay.graphics.add(graphic)
        } else {
            // A null result falls back to the task's default graphic, tagged "default_graphic"
            // instead of the status tag.
            val graphic = item.defaultTaskSymbol()
            graphic.run { attributes["graphic_id"] = item.id; attributes["symbol_name"] = "default_graphic" }
            val graphicInMap = graphicMap[item.id]
            if (graphicInMap != null && graphicsInfo.graphicsOverlay.graphics.contains(graphicInMap)) {
                graphicsInfo.graphicsOverlay.graphics.remove(graphicInMap)
            }
            graphicsInfo.graphicsOverlay.graphics.add(graphic)
        }
    }
}
