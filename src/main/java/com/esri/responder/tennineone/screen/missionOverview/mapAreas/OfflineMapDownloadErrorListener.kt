/*
 * A (String) -> Unit callback that ignores the message it gets and marks the holder's row as
 * failed for the item's offline map area.
 */
package com.esri.responder.tennineone.screen.missionOverview.mapAreas

import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState

class OfflineMapDownloadErrorListener(private val holder: MapItemAdapter.OfflineMapAreaViewHolder, private val item: MapAreasModel.ViewState.MapItem.OfflineMap, private val state: DownloadState.DOWNLOAD_AVAILABLE) : (String) -> Unit {
	override fun invoke(value: String) {
		holder.setError(item.offlineMapArea)
	}
}
