/*
 * Downloads a mission's portal item thumbnail to a given path and routes each transfer event: the
 * final path goes to onSuccess, errors go to onError, and progress values go into progressFlow.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.network.arcgis.entity.TransferResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect

/**
 * Suspends until the mission item's thumbnail is written to [filePath], sending each result to
 * the matching callback.
 */
internal suspend fun ResponderFileTransferImpl.missionThumbnailJob(
    mission: Mission,
    filePath: String,
    onSuccess: (String) -> Unit,
    onError: (Exception) -> Unit,
    progressFlow: MutableStateFlow<Int>
) {
    // The mission id serves as the portal item id; an Error that carries no exception still
    // reaches onError, wrapped in a generic Exception.
    fileTransfer.downloadPortalItemThumbnail(mission.id, filePath).collect { result ->
        when (result) {
            is TransferResult.Result -> onSuccess(result.result)
            is TransferResult.Error -> onError(result.error ?: Exception("Unknown Error"))
            is TransferResult.Progress -> progressFlow.emit(result.progress)
        }
    }
}
