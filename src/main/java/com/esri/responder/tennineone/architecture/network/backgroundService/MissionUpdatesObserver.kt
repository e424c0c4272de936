/*
 * Collects mission updates, sends each one out through sendResult and then passes it to
 * processMissionEvent.
 */
package com.esri.responder.tennineone.architecture.network.backgroundService

import kotlinx.coroutines.flow.collect

internal class MissionUpdatesObserver(private val service: ResponderService) {
    suspend fun observe() {
        service.aggregateServer.missionUpdates.collect { value ->
            service.setNotificationIconAsTransceiving()
            // Listeners get the update before processMissionEvent runs for it.
            service.sendResult(
                ResponderService.AggregateServerResult.UPDATE_MISSION_UPDATE,
                ResponderService.PayloadType.MISSION_UPDATE,
                value
            )

            service.processMissionEvent(value)
        }
    }
}
