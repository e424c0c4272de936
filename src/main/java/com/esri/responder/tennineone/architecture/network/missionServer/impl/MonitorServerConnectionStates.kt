package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.database.entity.common.enums.ConnectionState
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.network.missionServer.AggregateServerMediator
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine

/*
 * Manage connection state between the Mission Server and the P2P Server
 */
internal suspend fun AggregateServer.monitorServerConnectionStates(mission: Mission) {
  // Emits once both servers have reported a state, then on each change of either. Pairs that match
  // no branch leave statusStream unchanged.
  combine(
    missionServer.serverConnectionState,
    p2pServer.serverConnectionState
  ) { msConnectionState, ipConnectionState -> Pair(msConnectionState, ipConnectionState) }
    .collect { (msConnectionState, ipConnectionState) ->
      // Both are disconnected.
      if (msConnectionState == ConnectionState.DISCONNECTED
        && ipConnectionState == ConnectionState.DISCONNECTED
      ) {
        // Presence is cleared before the status changes, so observers of Disconnected find no
        // stale members.
        missionMembersPresenceStream.emit(emptySet())
        statusStream.emit(AggregateServerMediator.ServerStatus.Disconnected)
        // Mission is the active one and the P2P Server is disconnected.
      } else if (msConnectionState == ConnectionState.CONNECTED && ipConnectionState == ConnectionState.DISCONNECTED) {
        statusStream.emit(AggregateServerMediator.ServerStatus.ResponderServer(mission))
        // P2P is the active one and the Mission is disconnected.
      } else if (msConnectionState == ConnectionState.DISCONNECTED && ipConnectionState == ConnectionState.CONNECTED) {
        statusStream.emit(AggregateServerMediator.ServerStatus.P2PServer(mission))
        // Both are connected. Disconnect from the P2P Server.
      } else if (msConnectionState == ConnectionState.CONNECTED && ipConnectionState == ConnectionState.CONNECTED) {
        // Nothing is emitted for this pair, so statusStream keeps its previous value.
        p2pServer.disconnect()
      }
    }
}
