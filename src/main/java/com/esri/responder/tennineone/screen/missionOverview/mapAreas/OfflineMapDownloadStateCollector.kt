/*
 * Follows the download state of one offline map area and hands each emitted state to the matching
 * setter on the view holder.
 */
package com.esri.responder.tennineone.screen.missionOverview.mapAreas

import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState

import kotlinx.coroutines.flow.collect

suspend fun collectOfflineMapDownloadState(holder: MapItemAdapter.OfflineMapAreaViewHolder, item: MapAreasModel.ViewState.MapItem.OfflineMap) {
	// collect suspends until the flow completes, so the calling coroutine stays busy for as long
	// as states keep arriving.
	holder.adapter.downloader.downloadState(item.offlineMapArea).collect {
		when (it) {
			is DownloadState.DOWNLOAD_AVAILABLE -> holder.setDownloadAvailable(item, it)
			is DownloadState.DOWNLOADING ->	holder.setDownloading(item, it)
			is DownloadState.DOWNLOADED -> holder.setDownloaded(item)
			is DownloadState.UPDATE_AVAILABLE -> holder.setUpdateAvailable(item)
		}
	}
}
