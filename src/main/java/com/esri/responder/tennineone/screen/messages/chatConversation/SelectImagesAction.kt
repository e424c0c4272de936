/*
 * Lets the user attach gallery images to a chat message. On the IO scope of the view's parent job,
 * it asks the host activity for image URIs, copies each one into a temp file through FileRepo, and
 * emits the set of file paths to addAttachmentsResult.
 */
package com.esri.responder.tennineone.screen.messages.chatConversation

import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.architecture.database.FileRepo
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.util.createTempImageFile
import com.esri.responder.tennineone.common.util.logErrorAndToast
import kotlinx.coroutines.launch
import org.koin.android.ext.android.getKoin

internal class SelectImagesAction(private val view: ChatConversationView) : () -> Unit {
    override fun invoke() {
        launchSelectImages()
    }

    internal fun launchSelectImages() {
        view.parentJob.scope(CoroutineDispatchers.IO).launch {
            // The activity cast, the selection and the file copying all run inside runCatching or
            // mapCatching. Any exception therefore ends in onFailure and goes to logErrorAndToast.
            runCatching {
                (view.activity as NavigationHostActivity).selectImages(2223)
            }.mapCatching { uris ->
                val fileRepo = view.getKoin().get<FileRepo>()
                // A URI whose temp file comes back null is skipped, and toSet merges duplicate
                // paths.
                uris.mapNotNull { uri ->
                    createTempImageFile(
                        fileRepo,
                        uri,
                    )?.absolutePath
                }.toSet()
            }.onSuccess {
                view.addAttachmentsResult.emit(it)
            }.onFailure { error ->
                logErrorAndToast(error.message.toString(), "CreateGeomessage")
            }
        }
    }
}
