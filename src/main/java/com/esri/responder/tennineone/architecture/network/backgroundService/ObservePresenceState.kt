/*
 * Forwards each value of the aggregate server's `presenceState` as a PRESENCE_STATE_UPDATE with a
 * MEMBER_PRESENCE payload, suspending while that flow is collected.
 */
package com.esri.responder.tennineone.architecture.network.backgroundService

import com.esri.responder.tennineone.architecture.network.backgroundService.ResponderService.AggregateServerResult
import com.esri.responder.tennineone.architecture.network.backgroundService.ResponderService.PayloadType

import kotlinx.coroutines.flow.collect

internal suspend fun ResponderService.observePresenceState() {
    aggregateServer.presenceState.collect {
        // Every emission marks the notification as transceiving before the payload is passed on.
        setNotificationIconAsTransceiving()

        sendResult(
            AggregateServerResult.PRESENCE_STATE_UPDATE,
            PayloadType.MEMBER_PRESENCE,
            it
        )
    }
}
