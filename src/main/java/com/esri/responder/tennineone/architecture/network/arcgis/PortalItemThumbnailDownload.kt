/*
 * Downloads a portal item's thumbnail bytes into a local file. It emits Progress 0, then 50 once
 * SyncedPortal returns the item, then 100 after the bytes are written, and finally the file path
 * as the Result.
 */
package com.esri.responder.tennineone.architecture.network.arcgis

import com.esri.responder.tennineone.architecture.network.arcgis.entity.TransferResult
import com.esri.responder.tennineone.common.util.await
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal suspend fun FlowCollector<TransferResult<String>>.downloadPortalItemThumbnailFile(
    portalItemId: String, downloadFilePath: String
) {
    var outputStream: FileOutputStream? = null
    emit(TransferResult.Progress(0))
    val item = SyncedPortal.portalItem(portalItemId)
    emit(TransferResult.Progress(50))
    // Fetching the thumbnail and writing the file both run on the IO dispatcher.
    withContext(Dispatchers.IO) {
        try {
            val future = item.fetchThumbnailAsync()
            val bytes = future.await()
            outputStream = FileOutputStream(downloadFilePath)
            outputStream?.write(bytes)
            outputStream?.close()
            emit(TransferResult.Progress(100))
            emit(TransferResult.Result(downloadFilePath))
        } catch (e: Throwable) {
            // Release the file handle before propagating the failure
            outputStream?.close()
            // After the cleanup the failure goes to the caller instead of being emitted, so no
            // Result follows.
            throw e
        }
    }
}
