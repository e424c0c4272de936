/*
 * Handles a completed load of a report thumbnail symbol. When the result holds a symbol, the
 * symbol is cached in the view under its thumbnail id and the reports are drawn with it.
 */
package com.esri.responder.tennineone.screen.missionMap

import com.esri.arcgisruntime.symbology.PictureMarkerSymbol
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.common.util.FutureResult

internal class DownloadedThumbnailHandler(
    private val thumbnailId: String,
    private val reports: Set<Report>,
    private val view: MapItemsView,
    private val reportData: MapItemsView.ReportData,
) : (FutureResult<PictureMarkerSymbol>) -> Unit {
    override fun invoke(it: FutureResult<PictureMarkerSymbol>) {
        it.result?.let { symbol ->
            view.reportFormThumbnailIdSymbolCache[thumbnailId] = symbol
            // Thumbnail id abc gives the tag downloaded_abc.
            view.addReportGraphics(
                reports,
                symbol,
                "downloaded_$thumbnailId",
            )
        }
    }
}
