/*
 * Handles a click on a downloading map row. It asks the adapter to cancel that area's download,
 * then clears the row's progress bar.
 */
package com.esri.responder.tennineone.screen.missionOverview.mapAreas

import android.view.View

import androidx.core.widget.ContentLoadingProgressBar

import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState

class OfflineMapDownloadCancelListener(private val itemView: View, private val holder: MapItemAdapter.OfflineMapAreaViewHolder, private val item: MapAreasModel.ViewState.MapItem.OfflineMap, private val state: DownloadState.DOWNLOADING) : View.OnClickListener {
	override fun onClick(view: View?) {
		holder.adapter.onCancelDownload.invoke(item.offlineMapArea)
		// The bar is found by id on the row's own view, so the reset shows as soon as the click is
		// handled.
		itemView.findViewById<ContentLoadingProgressBar>(R.id.map_areas_offline_download_progressBar).progress = 0
	}
}
