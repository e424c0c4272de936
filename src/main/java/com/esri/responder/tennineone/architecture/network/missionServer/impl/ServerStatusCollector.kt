/*
 * Acts as a collector of aggregate server status values, translating each into a
 * ServerSettings.ServerType and pushing it to the server's location track tool.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.network.missionServer.AggregateServerMediator
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerSettings

import kotlinx.coroutines.flow.FlowCollector

class ServerStatusCollector(private val server: AggregateServer): FlowCollector<AggregateServerMediator.ServerStatus> {
    override suspend fun emit(value: AggregateServerMediator.ServerStatus) {
        // Used as an expression, this when must cover every status, so a new status type will not
        // compile until it gets a branch here.
        val type = when (value) {
            is AggregateServerMediator.ServerStatus.ResponderServer -> ServerSettings.ServerType.MISSION_SERVER
            is AggregateServerMediator.ServerStatus.P2PServer -> ServerSettings.ServerType.LOCAL_IP_SERVER
            AggregateServerMediator.ServerStatus.Disconnected -> ServerSettings.ServerType.DISCONNECTED
        }

        // Does nothing if no location track tool is set, and then the status is simply lost.
        server.locationTrackTool?.updateServer(type)
    }
}
