/*
 * Callback for an asynchronous picture-symbol load. On success it caches the symbol by thumbnail
 * id, then draws the given reports with it.
 */
package com.esri.responder.tennineone.screen.missionMap

import com.esri.arcgisruntime.symbology.PictureMarkerSymbol
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.common.util.FutureResult

internal class DefaultThumbnailHandler(
    private val thumbnailId: String,
    private val reports: Set<Report>,
    private val view: MapItemsView,
    private val reportData: MapItemsView.ReportData,
) : (FutureResult<PictureMarkerSymbol>) -> Unit {

    override fun invoke(it: FutureResult<PictureMarkerSymbol>) {
        // A null result skips both steps.
        it.result?.let { symbol ->
            view.reportFormThumbnailIdSymbolCache[thumbnailId] = symbol

            // Thumbnail id abc yields the tag default_abc.
            view.addReportGraphics(reports, symbol, "default_$thumbnailId")
        }
    }
}
