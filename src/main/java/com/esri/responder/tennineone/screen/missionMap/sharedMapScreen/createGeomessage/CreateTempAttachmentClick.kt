/*
 * Click handler that creates a temporary image file and, in a coroutine on the view's parent-job
 * IO scope, passes it with request code 2222 to the host activity's takePhoto. It emits the file's
 * path to addAttachmentsResult only if that call returns without throwing. A failure at either
 * step is logged and toasted under the "CreateGeomessage" tag.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.createGeomessage

import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.architecture.database.FileRepo
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.util.createTempImageFile
import com.esri.responder.tennineone.common.util.logErrorAndToast
import kotlinx.coroutines.launch
import org.koin.android.ext.android.getKoin

internal class CreateTempAttachmentClick(
    private val view: CreateGeomessageView
) : () -> Unit {
    override fun invoke() {
        // A null result skips the coroutine entirely and falls through to the elvis branch, which
        // reports the fixed message.
        createTempImageFile(view.getKoin().get<FileRepo>())
            ?.let { tempFile ->
                view.parentJob.scope(CoroutineDispatchers.IO).launch {
                    runCatching {
                        // 2222 is the request code of the camera capture
                        (view.activity as NavigationHostActivity).takePhoto(
                            2222,
                            tempFile
                        )
                    }.onSuccess {
                        view.addAttachmentsResult.emit(setOf(tempFile.absolutePath))
                    }.onFailure {
                        // A null exception message becomes the literal string "null" here, and
                        // that string is what gets logged and toasted.
                        it.message.toString().run {
                            logErrorAndToast("CreateGeomessage")
                        }
                    }
                }
            }
            ?: "Couldn't create tempFile".logErrorAndToast("CreateGeomessage")
    }
}
