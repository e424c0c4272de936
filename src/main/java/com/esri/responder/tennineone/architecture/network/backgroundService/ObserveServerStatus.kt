/*
 * Passes each server status emission straight to `sendResult` as a SERVER_STATUS_UPDATE with a
 * MISSION_NETWORK_SERVER_STATUS payload.
 */
package com.esri.responder.tennineone.architecture.network.backgroundService

import com.esri.responder.tennineone.architecture.network.backgroundService.ResponderService.AggregateServerResult
import com.esri.responder.tennineone.architecture.network.backgroundService.ResponderService.PayloadType

import kotlinx.coroutines.flow.collect

internal suspend fun ResponderService.observeServerStatus() {
    // Unlike the presence observers, this leaves the notification icon unchanged.
    aggregateServer.serverStatus.collect {
        sendResult(
            AggregateServerResult.SERVER_STATUS_UPDATE,
            PayloadType.MISSION_NETWORK_SERVER_STATUS,
            it
        )
    }
}
