/*
 * Switches the aggregate server between its peer-to-peer and mission servers on each connectivity
 * value, disconnecting one before connecting the other for the held mission.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class AggregateServerConnectCollector(private val lambda: AggregateServerConnect) : FlowCollector<Boolean> {
   override suspend fun emit(value: Boolean) {
      // Mission server unreachable: fall back to the peer-to-peer server
      if (!value) {
         MainCoordinator.stopPresenceMonitor()
         lambda.server.missionServer.disconnect()
         lambda.server.p2pServer.connect(lambda.mission)
      }
      else {
         // The next connectivity value is handled only after this 2,500 ms pause and the reconnect
         // finish.
         delay(2_500)
         lambda.server.p2pServer.disconnect()
         lambda.server.missionServer.connect(lambda.mission)
      }
   }

}
