/*
 * Relays peer-to-peer messages into the aggregate server's messageStream, reading the current
 * statusStream value for each message; messages that arrive under any other status are dropped,
 * not queued.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.network.missionServer.AggregateServerMediator

import kotlinx.coroutines.flow.FlowCollector

internal class AggregateServerMonitorMessagesCollector(
   private val lambda: AggregateServerMonitorMessages
) : FlowCollector<Message> {
   override suspend fun emit(value: Message) {
      // Only forward peer-to-peer messages while connected to the peer-to-peer server
      when (lambda.server.statusStream.value) {
         is AggregateServerMediator.ServerStatus.P2PServer -> lambda.server.messageStream.emit(value)
         else -> {}
      }
   }

}
