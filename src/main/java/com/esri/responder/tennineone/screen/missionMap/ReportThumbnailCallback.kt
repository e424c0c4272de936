package com.esri.responder.tennineone.screen.missionMap

import com.esri.arcgisruntime.symbology.PictureMarkerSymbol
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.common.util.FutureResult

/*
    Called once a form thumbnail has loaded. If a symbol was loaded, it is cached by thumbnail id
    and the reports are placed on the map as graphics using it.
*/
internal class ReportThumbnailCallback(private val thumbnailId: String,
                                        private val reports: Set<Report>,
                                        private val view: MapItemsView,
                                        private val data: MapItemsView.ReportData) : (FutureResult<PictureMarkerSymbol>) -> Unit {
    override fun invoke(markerSymbolResult: FutureResult<PictureMarkerSymbol>) {
        // A null result caches nothing and draws none of these reports; unlike tasks, there is no
        // fallback symbol.
        if (markerSymbolResult.result != null) {
            view.reportFormThumbnailIdSymbolCache.put(thumbnailId, markerSymbolResult.result)
            // Graphics get the symbol name "default_" plus the thumbnail id.
            view.addReportGraphics(reports, markerSymbolResult.result, "default_$thumbnailId")
        }
    }
}
