/*
 * Takes a photo for a chat message. A temp file is created through FileRepo, the host activity
 * writes the photo into it on the IO scope, and on success the file's path is emitted as a
 * one-element set to addAttachmentsResult.
 */
package com.esri.responder.tennineone.screen.messages.chatConversation

import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.architecture.database.FileRepo
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.util.createTempImageFile
import com.esri.responder.tennineone.common.util.logErrorAndToast
import kotlinx.coroutines.launch
import org.koin.android.ext.android.getKoin

internal class TakePhotoAction(private val view: ChatConversationView) : () -> Unit {
    override fun invoke() {
        launchTakePhoto()
    }

    internal fun launchTakePhoto() {
        // The file is created before the coroutine starts. If creation returns null, no coroutine
        // is launched and only the error message is reported.
        createTempImageFile(view.getKoin().get<FileRepo>())?.let { tempFile ->
            view.parentJob.scope(CoroutineDispatchers.IO).launch {
                runCatching {
                    (view.activity as NavigationHostActivity).takePhoto(2222, tempFile)
                }.onSuccess {
                    view.addAttachmentsResult.emit(setOf(tempFile.absolutePath))
                }.onFailure { error ->
                    logErrorAndToast(error.message.toString(), "CreateGeomessage")
                }
            }
        } ?: run {
            logErrorAndToast("Couldn't create tempFile", "CreateGeomessage")
        }
    }
}
