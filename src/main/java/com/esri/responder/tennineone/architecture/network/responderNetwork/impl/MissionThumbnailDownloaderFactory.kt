/*
 * Builds, on each call, a fresh downloader cache for mission thumbnails, keyed by mission key and
 * dated by mission timestamp. Its download callback clears a per-mission temp file, then launches
 * missionThumbnailJob on a new network coroutine scope and returns that job with a progress flow
 * starting at 0.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.network.responderNetwork.impl.ResponderFileTransferImpl.FileDownloaderCache.DownloadInfo
import com.esri.responder.tennineone.common.coroutine.createNetworkCoroutineScope
import com.esri.responder.tennineone.common.util.safeDeleteRecursively
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal class MissionThumbnailDownloaderFactory(private val impl: ResponderFileTransferImpl) :
    () -> ResponderFileTransferImpl.FileDownloaderCache<Mission> {
    override fun invoke(): ResponderFileTransferImpl.FileDownloaderCache<Mission> {
        return ResponderFileTransferImpl.FileDownloaderCache(
            impl.fileRepo,
            impl.missionType,
            listOf(impl.thumbnailSubType),
            Mission::missionKey,
            Mission::missionTimestamp,
            onDownload = { mission, onSuccess, onError ->
                // Any stale temp file from a previous download is removed first
                val filePath: String = File(
                    impl.fileRepo.getTempDirectoryPath(),
                    "${mission.id}_${impl.missionType}_${impl.thumbnailSubType}"
                ).let {
                    if (it.exists()) it.safeDeleteRecursively()
                    it.absolutePath
                }
                val progressFlow = MutableStateFlow(0)
                DownloadInfo(
                    progressFlow,
                    createNetworkCoroutineScope().launch {
                        // The job receives the absolute temp path, the cache's success and error
                        // callbacks and progressFlow, so it reports completion and progress
                        // itself; the launched Job is kept in DownloadInfo together with the flow.
                        impl.missionThumbnailJob(mission, filePath, onSuccess, onError, progressFlow)
                    }
                )
            }
        )
    }
}
