/*
 * Builds a FileDownloaderCache for task status thumbnails, keyed by the status tag and with no
 * timestamp. Its download lambda fetches the symbol image for a status from the current mission's
 * task feature layer. Each download first clears any stale temp file, then launches a network
 * coroutine that looks up the mission's ArcGIS data and streams transfer results to the callbacks.
 * The returned DownloadInfo carries the progress flow and the launched job.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.network.arcgis.entity.TransferResult
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.toPortalEnum
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.architecture.network.responderNetwork.impl.ResponderFileTransferImpl.FileDownloaderCache
import com.esri.responder.tennineone.architecture.network.responderNetwork.impl.ResponderFileTransferImpl.FileDownloaderCache.DownloadInfo
import com.esri.responder.tennineone.common.coroutine.createNetworkCoroutineScope
import com.esri.responder.tennineone.common.util.currentMission
import com.esri.responder.tennineone.common.util.safeDeleteRecursively
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import java.io.File

/**
 * Used as a function: each invoke creates a new cache that reads the repository, type ids and
 * database from the given impl.
 */
internal class TaskStatusThumbnailDownloaderFactory(private val impl: ResponderFileTransferImpl) : () -> FileDownloaderCache<ResponderFileTransferMediator.TaskStatusInfo> {
    override operator fun invoke():
            FileDownloaderCache<ResponderFileTransferMediator.TaskStatusInfo> =
        FileDownloaderCache (
            impl.fileRepo,
            impl.taskStatusType,
            listOf(impl.thumbnailSubType),
            idSelector = TaskStatusTagSelector,
            TaskStatusNoTimestamp
        ) { value, onSuccess, onError ->

            var tempFile = File(impl.fileRepo.getTempFilePath(value.status.tag, impl.taskStatusType,
                listOf(impl.thumbnailSubType)))

            // A leftover file at this path is removed so the new download starts from an empty
            // location.
            if(tempFile.exists()) {
                tempFile.safeDeleteRecursively()
            }

            val tempFilePath = tempFile.absolutePath
            val progressFlow = MutableStateFlow(0)

            // The lambda returns DownloadInfo right away, and the lookup and download run later in
            // this scope. The callbacks therefore fire from this coroutine, not from the caller.
            val job = createNetworkCoroutineScope().launch {
                val missionInfo = impl.db.currentMission()?.let { impl.db.missionArcGISDataDao.getById(it.id) }
                val layerInfo = missionInfo?.featureLayerInfo?.tasks

                // This branch is taken when there is no current mission, no stored ArcGIS data for
                // it, or no task layer info. In that case no download is attempted.
                if(layerInfo == null) {
                    onError(Exception("ArcGIS Data not found in DB"))
                } else {
                    impl.fileTransfer.downloadLayerSymbolThumbnail(layerInfo, tempFilePath, value.status.toPortalEnum())
                        .collect { progress ->
                            when (progress) {
                                is TransferResult.Result -> {
                                    onSuccess(progress.result)
                                }
                                is TransferResult.Error -> {
                                    onError(progress.error ?: Exception("Unknown Error"))
                                }
                                is TransferResult.Progress -> {
                                    // Progress starts at 0 and changes only on Progress events;
                                    // Result and Error leave it as it is.
                                    progressFlow.emit(progress.progress)
                                }
                            }
                        }
                }
            }

            DownloadInfo(progressFlow, job)
        }
}
