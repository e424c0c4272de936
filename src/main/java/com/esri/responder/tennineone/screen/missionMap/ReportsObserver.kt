/*
 * Keeps the map's report markers in step with the mission's reports and report forms, re-running
 * whenever either database flow emits.
 */
package com.esri.responder.tennineone.screen.missionMap

import java.time.Instant
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine

suspend fun MapItemsView.observeReports() {
    db.reportFormDao.getAllByMissionIdObservable(missionId)
        .combine(db.reportDao.getAllByMissionIdObservable(missionId)) { reportForms, reports ->
            reportForms to reports
        }
        .collect { (reportForms, reports) ->
            val now = Instant.now()
            // Drops reports whose staleTime is before now. The filter runs again only on a new
            // emission.
            reportData = reportData.copy(
                reports
                    .filter { report -> report.staleTime >= now }
                    .toSet(),
                reportForms.toSet()
            )

            updateReports(reportData)
        }
}
