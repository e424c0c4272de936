/*
 * Forwards peer-to-peer server updates into the shared missionUpdateStream, but only while the
 * aggregate status is P2PServer.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.network.missionServer.AggregateServerMediator

import kotlinx.coroutines.flow.collect

internal suspend fun AggregateServer.monitorP2pUpdates() {
    p2pServer.receivedUpdates.collect {
        // Items arriving under any other status are discarded, so only the active server feeds the
        // stream.
        if (statusStream.value is AggregateServerMediator.ServerStatus.P2PServer) {
            missionUpdateStream.emit(it)
        }
    }
}
