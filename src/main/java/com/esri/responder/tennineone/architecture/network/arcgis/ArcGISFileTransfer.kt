package com.esri.responder.tennineone.architecture.network.arcgis

import com.esri.responder.tennineone.architecture.network.arcgis.entity.TransferResult
import com.esri.responder.tennineone.common.util.await
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import java.io.FileOutputStream

typealias FilePath = String

class ArcGISFileTransfer {

    /**
     * Cold flow, so each collection fetches again. It emits Progress 0, 50 and 100, then Result
     * with the path; any exception instead ends it with a single Error.
     */
    fun downloadGroupThumbnail(groupId: String, downloadFilePath: String): Flow<TransferResult<FilePath>> = flow {
        emit(TransferResult.Progress(0))

        val portalGroup = SyncedPortal.portalGroup(groupId)
        emit(TransferResult.Progress(50))

        val thumbnail = portalGroup.fetchThumbnailAsync().await()

        // Overwrites any existing file at this path.
        val outputStream = FileOutputStream(downloadFilePath)
        outputStream.write(thumbnail)
        outputStream.close()
        emit(TransferResult.Progress(100))

        emit(TransferResult.Result(downloadFilePath))
    }.catch { error ->
        emit(
            TransferResult.Error(
                message = error.localizedMessage ?: "",
                exception = Exception(error)
            )
        )
    }
}
