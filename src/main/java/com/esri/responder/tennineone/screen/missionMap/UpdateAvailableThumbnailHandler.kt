/*
 * Completion callback for a report thumbnail symbol load. A loaded symbol is cached under its
 * thumbnail id and then used to draw the given reports, while a null result does nothing.
 */
package com.esri.responder.tennineone.screen.missionMap

import com.esri.arcgisruntime.symbology.PictureMarkerSymbol
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.common.util.FutureResult

internal class UpdateAvailableThumbnailHandler(
    private val thumbnailId: String,
    private val reports: Set<Report>,
    private val view: MapItemsView,
    private val reportData: MapItemsView.ReportData,
) : (FutureResult<PictureMarkerSymbol>) -> Unit {
    override fun invoke(it: FutureResult<PictureMarkerSymbol>) {
        it.result?.let { symbol ->
            view.reportFormThumbnailIdSymbolCache[thumbnailId] = symbol
            // Thumbnail id abc yields the tag update_available_abc.
            view.addReportGraphics(
                reports,
                symbol,
                "update_available_$thumbnailId",
            )
        }
    }
}
