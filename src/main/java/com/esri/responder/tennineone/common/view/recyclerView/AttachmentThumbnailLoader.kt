/*
 * Fills a row's image view with a thumbnail for whatever object the row shows. A type check picks
 * a placeholder drawable and one of the thumbnail downloaders on the Koin-injected
 * ResponderFileTransferMediator, and that downloader supplies a file path or null. Glide then
 * loads the path and shows the placeholder if the load fails. When there is no path, or the
 * loading block throws FileNotFoundException, the placeholder is set directly.
 */
package com.esri.responder.tennineone.common.view.recyclerView

import android.view.View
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
import com.google.android.material.imageview.ShapeableImageView
import java.io.FileNotFoundException

/**
 * An object of an unrecognised type gets the generic file icon, and nothing is loaded.
 */
suspend fun View.loadAttachmentThumbnail(attachment: Any) {
    findViewById<ShapeableImageView>(R.id.attachment_item_imageView).apply {
        val requestOptions: RequestOptions
        // used when the type-specific placeholder is null
        val defaultPlaceholderId = R.drawable.icon_file_image
        var placeholderId: Int? = defaultPlaceholderId
        // Branches are tested top to bottom, so an object matching several types takes the first
        // branch. Each branch assigns requestOptions so it is definitely set before the Glide
        // call.
        val thumbnailFilePath: String? = when (attachment) {
            is Mission -> {
                requestOptions = RequestOptions()
                placeholderId = R.drawable.ic_map_thumbnail_default
                KoinInjector.koin().get<ResponderFileTransferMediator>().missionThumbnailDownloader.tryLoadFilePath(
                    attachment
                )
            }
            is OfflineMapArea -> {
                requestOptions = RequestOptions()
                placeholderId = R.drawable.ic_map_thumbnail_default
                KoinInjector.koin().get<ResponderFileTransferMediator>().mapAreaThumbnailDownloader.tryLoadFilePath(
                    attachment
                )
            }
            is Task -> {
                requestOptions = RequestOptions()
                placeholderId = R.drawable.ic_unknown_task_status
                // Task thumbnails are looked up by a TaskStatusInfo built from status and
                // missionId, not by the task itself.
                KoinInjector.koin().get<ResponderFileTransferMediator>().taskStatusThumbnailDownloader.tryLoadFilePath(
                    ResponderFileTransferMediator.TaskStatusInfo(
                        attachment.status,
                        attachment.missionId
                    )
                )
            }
            is ResponderFileTransferMediator.ReportFormThumbnailInfo -> {
                requestOptions = RequestOptions()
                placeholderId = R.drawable.ic_report_form_default
                KoinInjector.koin().get<ResponderFileTransferMediator>().reportFormThumbnailDownloader.tryLoadFilePath(
                    attachment
                )
            }
            is Attachment -> {
                requestOptions = RequestOptions()
                // Generic attachments have no type-specific image, so any fallback uses the
                // default file icon.
                placeholderId = null
                KoinInjector.koin().get<ResponderFileTransferMediator>().attachmentThumbnailDownloader.tryLoadFilePath(
                    attachment
                )
            }
            else -> {
                requestOptions = RequestOptions()
                placeholderId = R.drawable.icon_file_image
                null
            }
        }

        // do not crash on thumbnail loading if the file was removed locally
        try {
            // Only a non-null path reaches Glide. The error drawable covers a load that later
            // fails, for example a path that cannot be decoded.
            thumbnailFilePath?.let {
                // clearOnDetach clears the request when the view is detached from its window,
                // which matters for recycled rows.
                Glide.with(context)
                    .load(thumbnailFilePath)
                    .apply(requestOptions.error(placeholderId ?: defaultPlaceholderId))
                    .into(this)
                    .clearOnDetach()
                // This return exits the whole function and skips the placeholder below, while
                // Glide finishes loading asynchronously.
                return
            }
            // Reached only when the downloader returned no path, and shows the placeholder at
            // once.
            setImageResource(placeholderId ?: defaultPlaceholderId)
        } catch (e: FileNotFoundException) {
            // Falls back the same way as when no path was found.
            setImageResource(placeholderId ?: defaultPlaceholderId)
        }
    }

}
