/*
 * Downloads a team's group thumbnail to the given temp path and relays each transfer event from
 * the file-transfer flow. A finished result's string goes to onSuccess, an error goes to onError
 * and progress values go to progressFlow. The call suspends until that flow completes.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.network.arcgis.entity.TransferResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect

internal suspend fun ResponderFileTransferImpl.downloadTeamThumbnail(
    team: Team,
    tempFilePath: String,
    onSuccess: (String) -> Unit,
    onError: (Exception) -> Unit,
    progressFlow: MutableStateFlow<Int>
) {
    fileTransfer.downloadGroupThumbnail(team.id, tempFilePath)
        .collect { result ->
            when (result) {
                is TransferResult.Result -> {
                    onSuccess(result.result)
                }
                is TransferResult.Error -> {
                    // A null error is wrapped in a generic exception, so onError never receives
                    // null.
                    onError(result.error ?: Exception("Unknown Error"))
                }
                is TransferResult.Progress -> {
                    progressFlow.emit(result.progress)
                }
            }
        }
}
