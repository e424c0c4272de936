/*
 * Chooses a downloader and a fallback drawable by the runtime type of the given object, and gets a
 * local file path for it through tryLoadFilePath. It then loads that path into the ImageView with
 * Glide. When there is no path, or the load throws FileNotFoundException, it sets a drawable
 * directly instead: the type's own drawable if it has one, otherwise the generic file image.
 */
package com.esri.responder.tennineone.screen.report.reportForm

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

suspend fun loadReportFormThumbnail(info: ResponderFileTransferMediator.ReportFormThumbnailInfo, view: ImageView) {

    // fileName stays null unless a branch finds a path. errorDrawable stays null for Attachment
    // and for unmatched types, so those fall back to unsuccessfulSyncErrorDrawable.
    var fileName: String? = null
    var unsuccessfulSyncErrorDrawable = R.drawable.icon_file_image
    var errorDrawable: Int? = null
    val requestOptions: RequestOptions

    // Each branch must assign requestOptions, because it is a val declared without a value.
    when (val info: Any = info) {
        is Mission -> {
            requestOptions = RequestOptions()
            errorDrawable = R.drawable.ic_map_thumbnail_default
            fileName = tryLoadFilePath(
                KoinInjector.koin()
                    .get<ResponderFileTransferMediator>().missionThumbnailDownloader,
                info
            )
        }
        is OfflineMapArea -> {
            requestOptions = RequestOptions()
            errorDrawable = R.drawable.ic_map_thumbnail_default
            fileName = tryLoadFilePath(
                KoinInjector.koin()
                    .get<ResponderFileTransferMediator>().mapAreaThumbnailDownloader,
                info
            )
        }
        is Task -> {
            requestOptions = RequestOptions()
            errorDrawable = R.drawable.ic_unknown_task_status
            // The lookup key is built only from the task's status and mission id, so tasks that
            // share both resolve to the same thumbnail.
            fileName = tryLoadFilePath(
                KoinInjector.koin()
                    .get<ResponderFileTransferMediator>().taskStatusThumbnailDownloader,
                ResponderFileTransferMediator.TaskStatusInfo(info.status, info.missionId)
            )
        }
        is ResponderFileTransferMediator.ReportFormThumbnailInfo -> {
            requestOptions = RequestOptions()
            errorDrawable = R.drawable.ic_report_form_default
            fileName = tryLoadFilePath(
                KoinInjector.koin()
                    .get<ResponderFileTransferMediator>().reportFormThumbnailDownloader,
                info
            )
        }
        is Attachment -> {
            requestOptions = RequestOptions()
            // No type drawable is set here, so a missing attachment thumbnail shows
            // icon_file_image.
            fileName = tryLoadFilePath(
                KoinInjector.koin()
                    .get<ResponderFileTransferMediator>().attachmentThumbnailDownloader,
                info
            )
        }
        else -> {
            // No downloader matches, so fileName stays null and the generic image is shown.
            requestOptions = RequestOptions()
        }
    }

    // Without a loadable file, show the type's drawable, else the generic file image.
    if (fileName != null) {
        try {
            // Glide's error drawable uses the same precedence as the fallbacks below; for example,
            // an Attachment falls back to icon_file_image. clearOnDetach lets Glide clear the
            // request when the view is detached.
            Glide.with(view.context)
                .load(fileName)
                .apply(requestOptions.error(errorDrawable ?: unsuccessfulSyncErrorDrawable))
                .into(view)
                .clearOnDetach()
        } catch (fileNotFoundException: FileNotFoundException) {
            // This handles a FileNotFoundException thrown while the request is being set up, by
            // applying the drawable directly.
            if (errorDrawable != null) {
                view.setImageResource(errorDrawable)
            } else if (unsuccessfulSyncErrorDrawable != null) {
                view.setImageResource(unsuccessfulSyncErrorDrawable)
            }
        }
    } else {
        // There is no file path, so the drawable is chosen with the same order: the type's
        // drawable first, then the generic image.
        if (errorDrawable != null) {
            view.setImageResource(errorDrawable)
        } else if (unsuccessfulSyncErrorDrawable != null) {
            view.setImageResource(unsuccessfulSyncErrorDrawable)
        }
    }
}
