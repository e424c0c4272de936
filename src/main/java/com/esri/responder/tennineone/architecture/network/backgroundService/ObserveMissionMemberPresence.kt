/*
 * Relays every mission-member presence emission from the aggregate server to the service's result
 * channel, tagged MISSION_MEMBER_PRESENCE_UPDATE with a MISSION_NETWORK_MEMBER_PRESENCE payload.
 */
package com.esri.responder.tennineone.architecture.network.backgroundService

import com.esri.responder.tennineone.architecture.network.backgroundService.ResponderService.AggregateServerResult
import com.esri.responder.tennineone.architecture.network.backgroundService.ResponderService.PayloadType

import kotlinx.coroutines.flow.collect

internal suspend fun ResponderService.observeMissionMemberPresence() {
    aggregateServer.missionMemberPresence.collect {
        // The notification icon is switched to transceiving before each result is sent.
        setNotificationIconAsTransceiving()

        sendResult(
            AggregateServerResult.MISSION_MEMBER_PRESENCE_UPDATE,
            PayloadType.MISSION_NETWORK_MEMBER_PRESENCE,
            it
        )
    }
}
