/*
 * Loads a thumbnail for an offline map row into its image view. The item's offline map area is
 * widened to Any? and matched by type. Each recognised type picks a thumbnail downloader from the
 * ResponderFileTransferMediator got from Koin, asks it for a local file path, and picks a
 * placeholder. A non-null path is loaded with Glide, and the request is cleared when the view
 * detaches. A null path, or a FileNotFoundException while loading, puts a placeholder drawable in
 * the view instead.
 */
package com.esri.responder.tennineone.screen.missionOverview.mapAreas

import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.OfflineMapArea
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.common.util.tryLoadFilePath

import java.io.FileNotFoundException

suspend fun View.loadOfflineMapThumbnail(holder: MapItemAdapter.OfflineMapAreaViewHolder, item: MapAreasModel.ViewState.MapItem.OfflineMap) {
	val imageView = findViewById<ImageView>(R.id.map_areas_offline_map_imageView)

	val defaultPlaceholder = R.drawable.ic_map_thumbnail_default

	val options: RequestOptions
	val placeholderId: Int?
	val destination: Any? = item.offlineMapArea
	// Every branch must assign both options and placeholderId, because they are vals declared
	// without values.
	val mediaPath: String? = when (destination) {
		is Mission -> {
			options = RequestOptions()
			placeholderId = R.drawable.ic_map_thumbnail_default
			KoinInjector.koin().get<ResponderFileTransferMediator>().missionThumbnailDownloader.tryLoadFilePath(destination)
		}
		is OfflineMapArea -> {
			options = RequestOptions()
			placeholderId = R.drawable.ic_map_thumbnail_default
			KoinInjector.koin().get<ResponderFileTransferMediator>().mapAreaThumbnailDownloader.tryLoadFilePath(destination)
		}
		is Task -> {
			options = RequestOptions()
			placeholderId = R.drawable.ic_unknown_task_status
			// Task thumbnails are keyed by the task's status and mission id, not by the task
			// itself.
			KoinInjector.koin().get<ResponderFileTransferMediator>().taskStatusThumbnailDownloader.tryLoadFilePath(ResponderFileTransferMediator.TaskStatusInfo(destination.status, destination.missionId))
		}
		is ResponderFileTransferMediator.ReportFormThumbnailInfo -> {
			options = RequestOptions()
			placeholderId = R.drawable.ic_report_form_default
			KoinInjector.koin().get<ResponderFileTransferMediator>().reportFormThumbnailDownloader.tryLoadFilePath(destination)
		}
		is Attachment -> {
			options = RequestOptions()
			// No default.
			placeholderId = null
			KoinInjector.koin().get<ResponderFileTransferMediator>().attachmentThumbnailDownloader.tryLoadFilePath(destination)
		}
		else -> {
			options = RequestOptions()
			placeholderId = defaultPlaceholder
			null
		}
	}

	mediaPath?.let {
		try {
			Glide
				.with(imageView.context)
				.load(mediaPath)
				.apply(options)
				.into(imageView)
				.clearOnDetach()
		}
		catch (ex: FileNotFoundException) {
			// A null placeholderId, as in the Attachment case, falls back to the default map
			// thumbnail.
			imageView.setImageResource(placeholderId ?: defaultPlaceholder)
		}
	} ?: run {
		// Reached when no path came back, either from the else branch or from a downloader that
		// returned null.
		imageView.setImageResource(placeholderId ?: defaultPlaceholder)
	}
}
