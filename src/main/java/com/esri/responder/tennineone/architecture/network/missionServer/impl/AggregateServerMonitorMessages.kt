/*
 * run feeds every message received by the peer-to-peer server into
 * AggregateServerMonitorMessagesCollector and suspends while that stream is collected.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package com.esri.responder.tennineone.architecture.network.missionServer.impl

internal class AggregateServerMonitorMessages(val server: AggregateServer) {
   suspend fun run() {
      server.p2pServer.receivedMessages.collect(AggregateServerMonitorMessagesCollector(this))
   }

}
