/*
 * run collects the server's statusStream with AggregateServerMonitorConnectionsCollector and
 * suspends while that stream is being collected.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package com.esri.responder.tennineone.architecture.network.missionServer.impl

internal class AggregateServerMonitorConnections(val server: AggregateServer) {
   suspend fun run() {
      server.statusStream.collect(AggregateServerMonitorConnectionsCollector(this))
   }

}
