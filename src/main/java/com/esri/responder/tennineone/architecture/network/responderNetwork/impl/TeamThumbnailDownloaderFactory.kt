/*
 * Works as a function object: each invoke() builds a new cache over the shared file repository for
 * the team type and its thumbnail subtype. On each download request the cache creates a progress
 * flow starting at 0 and a temporary file path keyed by the team id. It then launches the transfer
 * on a fresh network scope and hands back the flow and the job together.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.common.coroutine.createNetworkCoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The team thumbnail cache: keyed by team id, a stored thumbnail is renewed once it is a day old.
 */
internal class TeamThumbnailDownloaderFactory(internal val impl: ResponderFileTransferImpl) :
    () -> ResponderFileTransferImpl.FileDownloaderCache<Team> {
    override fun invoke(): ResponderFileTransferImpl.FileDownloaderCache<Team> =
        ResponderFileTransferImpl.FileDownloaderCache(
            impl.fileRepo,
            impl.teamType,
            listOf(impl.thumbnailSubType),
            TeamIdSelector,
            TeamTimeStampSelector(this),
            onDownload = { team, onSuccess, onError ->
                val progressFlow = MutableStateFlow(0)
                val filePath = impl.fileRepo.getTempFilePath(team.id, impl.teamType, listOf(impl.thumbnailSubType))
                ResponderFileTransferImpl.FileDownloaderCache.DownloadInfo(
                    progressFlow,
                    createNetworkCoroutineScope().launch {
                        // Each download gets its own SupervisorJob scope, so no caller's lifecycle
                        // bounds it. Progress, success and failure are reported through
                        // progressFlow and the two callbacks.
                        impl.downloadTeamThumbnail(team, filePath, onSuccess, onError, progressFlow)
                    }
                )
            }
        )
}
