/*
 * Hands a collector for this server and mission to SyncedPortal.missionServerConnectivity, so each
 * connectivity value switches servers; run suspends for as long as the collection lasts.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.network.arcgis.SyncedPortal

internal class AggregateServerConnect(val server: AggregateServer, val mission: Mission) {
   suspend fun run() {
      SyncedPortal.missionServerConnectivity.collect(AggregateServerConnectCollector(this))
   }

}
