/*
 * Fills a row's icon ImageView with a thumbnail chosen by the runtime type of info. Each
 * recognised type resolves the ResponderFileTransferMediator from Koin, picks its matching
 * downloader and passes it to tryLoadFilePath to get a local file path. Each type also sets its
 * own error drawable. When a path is found, Glide loads it. Otherwise, the type default is shown,
 * and the generic file icon is shown when there is no type default.
 */
package com.esri.responder.tennineone.screen.report.reportForm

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

suspend fun singleChoiceThumbnailLoad(
    thisWith: View,
    info: Any?
) {
    // The icon view is found inside thisWith by a fixed id.
    val view = thisWith.findViewById<ImageView>(
        R.id.checkboxIconView_item_layout_icon_imageView
    )

    val options: RequestOptions
    // This stays null in the else branch, so unrecognised info, including null, goes straight to
    // the fallback drawable.
    var filePath: String? = null
    val placeholderFallbackResId: Int? = R.drawable.icon_file_image
    // Type-specific default, tried before the generic placeholder
    var errorFallbackResId: Int? = R.drawable.icon_file_image

    when (info) {
        is Mission -> {
            options = RequestOptions()

            errorFallbackResId = R.drawable.ic_map_thumbnail_default

            filePath = tryLoadFilePath(
                KoinInjector.koin().get<ResponderFileTransferMediator>().missionThumbnailDownloader,
                info
            )
        }
        is OfflineMapArea -> {
            options = RequestOptions()

            errorFallbackResId = R.drawable.ic_map_thumbnail_default

            filePath = tryLoadFilePath(
                KoinInjector.koin().get<ResponderFileTransferMediator>().mapAreaThumbnailDownloader,
                info
            )
        }
        is Task -> {
            options = RequestOptions()

            errorFallbackResId = R.drawable.ic_unknown_task_status

            // Tasks are looked up by their status and mission id rather than by the Task itself.
            filePath = tryLoadFilePath(
                KoinInjector.koin().get<ResponderFileTransferMediator>().taskStatusThumbnailDownloader,
                ResponderFileTransferMediator.TaskStatusInfo(info.status, info.missionId)
            )
        }
        is ResponderFileTransferMediator.ReportFormThumbnailInfo -> {
            options = RequestOptions()

            errorFallbackResId = R.drawable.ic_report_form_default

            filePath = tryLoadFilePath(
                KoinInjector.koin().get<ResponderFileTransferMediator>().reportFormThumbnailDownloader,
                info
            )
        }
        is Attachment -> {
            options = RequestOptions()

            // Attachments have no type default, so they fall back to the generic icon_file_image.
            errorFallbackResId = null

            filePath = tryLoadFilePath(
                KoinInjector.koin().get<ResponderFileTransferMediator>().attachmentThumbnailDownloader,
                info
            )
        }
        else -> options = RequestOptions()
    }

    if (filePath != null) {
        try {
            // The error drawable is the type default, or icon_file_image if there is none, and
            // Glide shows it if decoding fails. clearOnDetach clears the request when the view is
            // detached from its window.
            Glide.with(view.context).load(filePath).apply((errorFallbackResId ?: placeholderFallbackResId)?.let { options.error(it) } ?: options).into(view).clearOnDetach()
        } catch (e: FileNotFoundException) {
            // The same order applies as in the no-path case: the type default first, then the
            // generic placeholder.
            if (errorFallbackResId != null) {
                view.setImageResource(errorFallbackResId)
            } else if (placeholderFallbackResId != null) {
                view.setImageResource(placeholderFallbackResId)
            }
        }
    } else {
        // For example, a Mission with no file shows ic_map_thumbnail_default, and an Attachment
        // with no file shows icon_file_image.
        if (errorFallbackResId != null) {
            view.setImageResource(errorFallbackResId)
        } else if (placeholderFallbackResId != null) {
            view.setImageResource(placeholderFallbackResId)
        }
    }
}
