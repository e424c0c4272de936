/*
 * Asks the host activity to pick images, then copies each picked URI to a temp image file through
 * the file repository. The set of resulting absolute paths is emitted to the view's attachment
 * result flow, where OnStartCollector consumes it. A failure in the cast, the picking or the
 * copying is logged and shown as a toast instead, and nothing is emitted.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.createGeomessage

import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.architecture.database.FileRepo
import com.esri.responder.tennineone.common.util.createTempImageFile
import com.esri.responder.tennineone.common.util.logErrorAndToast
import org.koin.android.ext.android.getKoin

internal class SelectAndEmitAttachments(private val view: CreateGeomessageView) {

    suspend fun run() {
        runCatching {
            // 2223 is the request code for the image picker
            (view.activity as NavigationHostActivity).selectImages(2223)
        }.mapCatching { originalUris ->
            val fileRepo = view.getKoin().get<FileRepo>()
            // URIs whose temp copy comes back null are dropped, and toSet removes duplicate paths.
            originalUris.mapNotNull { originalUri ->
                fileRepo.createTempImageFile(originalUri)?.absolutePath
            }.toSet()
        }.onSuccess {
            view.addAttachmentsResult.emit(it)
        }.onFailure { e ->
            e.message.toString().logErrorAndToast("CreateGeomessage")
        }
    }

}

/** The attachments button's job: pick images from the gallery and hand them to the view. */
internal suspend fun sendAttachmentsJob(click: SendAttachmentsButtonClick) = SelectAndEmitAttachments(click.view).run()
