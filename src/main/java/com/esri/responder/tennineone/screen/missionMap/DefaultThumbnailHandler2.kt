/*
 * Callback for a finished report-thumbnail symbol load. A non-null symbol is cached under its
 * thumbnail id, then every report in the set is drawn with it.
 */
package com.esri.responder.tennineone.screen.missionMap

import com.esri.arcgisruntime.symbology.PictureMarkerSymbol
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.common.util.FutureResult

internal class DefaultThumbnailHandler2(
    private val thumbnailId: String,
    private val reports: Set<Report>,
    private val view: MapItemsView,
    private val reportData: MapItemsView.ReportData,
) : (FutureResult<PictureMarkerSymbol>) -> Unit {

    override fun invoke(it: FutureResult<PictureMarkerSymbol>) {
        it.result?.let { symbol ->
            view.reportFormThumbnailIdSymbolCache[thumbnailId] = symbol
            // Tags the graphics with the same default_ prefix as DefaultThumbnailHandler, for
            // example default_abc.
            view.addReportGraphics(
                reports,
                symbol,
                "default_$thumbnailId"
            )
        }
    }
}
