package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.network.missionServer.AggregateServerMediator
import kotlinx.coroutines.flow.collect

/**
 * Forward presence from the P2P server while it is the active server.
 */
internal suspend fun AggregateServer.forwardP2pServerPresence() {
  p2pServer.presenceState
    .collect {
      // The status is checked on each emission. P2P presence that arrives before the status
      // becomes P2PServer is dropped and not replayed.
      val value = statusStream.value
      if (value is AggregateServerMediator.ServerStatus.P2PServer) {
        presenceStream.emit(it)
      } // else ignore.
    }
}
