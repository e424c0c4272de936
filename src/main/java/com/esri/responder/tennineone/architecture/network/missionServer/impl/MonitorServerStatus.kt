package com.esri.responder.tennineone.architecture.network.missionServer.impl

import kotlinx.coroutines.flow.collect

/*
 * In the background, monitor connection status
 */
internal suspend fun AggregateServer.monitorServerStatus() {
  // Suspends the caller for as long as statusStream keeps emitting. Each status is received but
  // not acted on.
  statusStream
    .collect {
    }
}
