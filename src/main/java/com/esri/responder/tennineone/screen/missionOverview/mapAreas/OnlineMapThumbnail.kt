/*
 * Binds a thumbnail for an online map item into the row's image view. The item's mission value is
 * matched by runtime type to pick a thumbnail downloader from the injected
 * ResponderFileTransferMediator and, for some types, a type-specific error drawable. The resolved
 * file path is then handed to Glide with that error drawable. Without a path, or if loading throws
 * FileNotFoundException, the drawable is set directly.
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

/**
 * Suspending, so it must run in a coroutine; the file path is resolved before Glide is touched.
 */
suspend fun View.bindOnlineMapThumbnail(item: MapAreasModel.ViewState.MapItem.OnlineMap) {
    val imageView = findViewById<ImageView>(R.id.map_areas_online_map_imageView)
    val defaultImage = R.drawable.ic_map_thumbnail_default
    // Null means no type-specific error image, so Glide and the fallbacks use defaultImage
    // instead, as for Attachment.
    var erroredImage: Int? = defaultImage
    var requestOptions = RequestOptions()
    // Unmatched types yield null, which skips Glide entirely.
    val filePath = when (val mission = item.mission) {
        is Mission -> {
            val downloader = KoinInjector.koin().get<ResponderFileTransferMediator>()
                .missionThumbnailDownloader
            downloader.tryLoadFilePath(mission)
        }
        is OfflineMapArea -> {
            val downloader = KoinInjector.koin().get<ResponderFileTransferMediator>()
                .mapAreaThumbnailDownloader
            downloader.tryLoadFilePath(mission)
        }
        is Task -> {
            erroredImage = R.drawable.ic_unknown_task_status
            requestOptions = RequestOptions()
            val downloader = KoinInjector.koin().get<ResponderFileTransferMediator>()
                .taskStatusThumbnailDownloader
            // Task thumbnails are keyed by status and mission id rather than by the task itself.
            val mediatorInfo = ResponderFileTransferMediator.TaskStatusInfo(
                mission.status,
                mission.missionId
            )
            downloader.tryLoadFilePath(mediatorInfo)
        }
        is ResponderFileTransferMediator.ReportFormThumbnailInfo -> {
            erroredImage = R.drawable.ic_report_form_default
            requestOptions = RequestOptions()
            val downloader = KoinInjector.koin().get<ResponderFileTransferMediator>()
                .reportFormThumbnailDownloader
            downloader.tryLoadFilePath(mission)
        }
        is Attachment -> {
            erroredImage = null
            requestOptions = RequestOptions()
            val fileTransferMediator = KoinInjector.koin().get<ResponderFileTransferMediator>()
            val downloader = fileTransferMediator.attachmentThumbnailDownloader
            downloader.tryLoadFilePath(mission)
        }
        else -> null
    }

    // Without a loadable file, fall back to the errored image, then to the default one
    if (filePath != null) {
        try {
            // clearOnDetach ties the request to the view's attachment, clearing it when the view
            // is detached from the window.
            Glide.with(imageView.context)
                .load(filePath)
                .apply(requestOptions.error(erroredImage ?: defaultImage))
                .into(imageView)
                .clearOnDetach()
        } catch (ex: FileNotFoundException) {
            // Same fallback as the no-path branch: the type-specific error image when set,
            // otherwise the default.
            if (erroredImage != null) imageView.setImageResource(erroredImage) else if (defaultImage != null) imageView.setImageResource(
                defaultImage
            )
        }
    } else {
        // Reached for unknown types or when the downloader returns no file path.
        if (erroredImage != null) imageView.setImageResource(erroredImage) else if (defaultImage != null) imageView.setImageResource(
            defaultImage
        )
    }
}
