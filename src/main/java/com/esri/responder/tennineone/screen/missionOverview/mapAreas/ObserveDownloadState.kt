/*
 * Watches one offline map area's download state and asks the adapter to re-sync its data only when
 * the downloaded-or-not result flips, so progress updates alone cause no refresh.
 */
package com.esri.responder.tennineone.screen.missionOverview.mapAreas

import com.esri.responder.tennineone.screen.missionOverview.mapAreas.MapAreasModel.ViewState.MapItem
import kotlinx.coroutines.flow.collect

internal suspend fun observeDownloadState(
    map: MapItem.OfflineMap,
    adapter: MapItemAdapter
) {
    // Seeded from the current value so that an emission matching it triggers no re-sync.
    var previousState = adapter.isFileDownloaded(adapter.downloader.downloadState(map.offlineMapArea).value)

    // Re-sync only when the downloaded status actually changes
    adapter.downloader.downloadState(map.offlineMapArea)
        .collect {
            val newState = adapter.isFileDownloaded(it)
            if (previousState != newState) {
                previousState = newState
                adapter.reSyncData()
            }
        }
}
