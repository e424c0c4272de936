/*
 * Forwards reports from the mission server into reportStream, dropping each one that arrives while
 * the status is not ResponderServer.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.network.missionServer.AggregateServerMediator

import kotlinx.coroutines.flow.collect

internal suspend fun AggregateServer.monitorReceivedReports() {
    missionServer.receivedReports.collect {
        if (statusStream.value is AggregateServerMediator.ServerStatus.ResponderServer) {
            reportStream.emit(it)
        }
    }
}
