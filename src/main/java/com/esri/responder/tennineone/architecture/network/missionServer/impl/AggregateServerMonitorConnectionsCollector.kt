/*
 * Maps each aggregate server status to a ServerSettings server type. It starts the presence
 * monitor for either connected type and stops it when disconnected, then passes the type to the
 * location track tool if one is set.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.network.missionServer.AggregateServerMediator
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerSettings

import kotlinx.coroutines.flow.FlowCollector

internal class AggregateServerMonitorConnectionsCollector(
   private val lambda: AggregateServerMonitorConnections
) : FlowCollector<AggregateServerMediator.ServerStatus> {
   override suspend fun emit(status: AggregateServerMediator.ServerStatus) {
      // The when is exhaustive over the three statuses shown; for example, P2PServer becomes
      // LOCAL_IP_SERVER.
      val type = when (status) {
         is AggregateServerMediator.ServerStatus.ResponderServer -> ServerSettings.ServerType.MISSION_SERVER
         is AggregateServerMediator.ServerStatus.P2PServer -> ServerSettings.ServerType.LOCAL_IP_SERVER
         AggregateServerMediator.ServerStatus.Disconnected -> ServerSettings.ServerType.DISCONNECTED
      }

      when (type) {
         ServerSettings.ServerType.DISCONNECTED -> MainCoordinator.stopPresenceMonitor()
         else -> MainCoordinator.startPresenceMonitor()
      }

      // Skipped when locationTrackTool is null.
      lambda.server.locationTrackTool?.updateServer(type)
   }

}
