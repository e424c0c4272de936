package com.esri.responder.tennineone.architecture.network.missionServer.impl

import kotlinx.coroutines.flow.collect

/**
 * Forward presence from the mission server.
 */
internal suspend fun AggregateServer.forwardMissionServerPresence() {
  // Forwarded on every emission, whichever server statusStream reports as active.
  missionServer.presenceState
    .collect { presenceStream.emit(it) }
}
