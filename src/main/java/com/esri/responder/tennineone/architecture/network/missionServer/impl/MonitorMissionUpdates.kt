/*
 * Forwards mission server updates into missionUpdateStream, but only while the aggregate status is
 * ResponderServer.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.network.missionServer.AggregateServerMediator

import kotlinx.coroutines.flow.collect

internal suspend fun AggregateServer.monitorMissionUpdates() {
    missionServer.receivedUpdates.collect {
        // Status is checked per item when it arrives, so updates received during P2P or
        // disconnected states are dropped, not buffered.
        if (statusStream.value is AggregateServerMediator.ServerStatus.ResponderServer) {
            missionUpdateStream.emit(it)
        }
    }
}
