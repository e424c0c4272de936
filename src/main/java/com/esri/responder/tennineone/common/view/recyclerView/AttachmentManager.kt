package com.esri.responder.tennineone.common.view.recyclerView

import android.content.Context
import android.graphics.Bitmap
import com.esri.responder.tennineone.architecture.database.FileRepo
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.common.util.createThumbnailBitmap
import com.esri.responder.tennineone.common.util.toContentType

/** Top-level MIME type of photo attachments. */
internal const val CONTENT_TYPE_PHOTO = "image"

/** Top-level MIME type of video attachments. */
internal const val CONTENT_TYPE_VIDEO = "video"

/**
 * Top-level MIME type of the attachment's file ("image" for photos).
 */
internal val Attachment.contentType: String
    get() = fileType.toContentType().substringBefore('/')

/**
 * Thumbnails of attachments that are not downloaded, from the thumbnail image the app keeps for
 * them (the attachment thumbnail downloader's file in the FileRepo).
 */
internal object AttachmentManager {

    /**
     * (bitmap at most [targetSizePx] on a side, its file path, whether the file exists).
     */
    fun rawVideoThumbnailBitmap(context: Context, attachmentId: String, targetSizePx: Int): Triple<Bitmap?, String?, Boolean> =
        rawThumbnailBitmap(attachmentId, targetSizePx)

    /**
     * (bitmap at most [targetSizePx] on a side, its file path, whether the file exists).
     */
    fun rawPhotoThumbnailBitmap(context: Context, attachmentId: String, targetSizePx: Int): Triple<Bitmap?, String?, Boolean> =
        rawThumbnailBitmap(attachmentId, targetSizePx)

    private fun rawThumbnailBitmap(attachmentId: String, targetSizePx: Int): Triple<Bitmap?, String?, Boolean> {
        val fileInfo = KoinInjector.koin().get<FileRepo>().getFileInfo(attachmentId, "attachment", listOf("thumbnail"))
            ?: return Triple(null, null, false)
        return Triple(createThumbnailBitmap(fileInfo.path, targetSizePx, targetSizePx), fileInfo.path, true)
    }
}
