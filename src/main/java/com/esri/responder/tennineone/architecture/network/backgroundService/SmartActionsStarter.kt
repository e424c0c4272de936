@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package com.esri.responder.tennineone.architecture.network.backgroundService

import kotlinx.coroutines.flow.collect

/**
 * Sends the sensor reports of the connected mission when the paired smart button is pressed:
 * while it runs, each button action goes through [SmartActionCollector].
 */
class SmartActionsStarter(val service: ResponderService, val missionId: String) {
    suspend operator fun invoke() {
        service.smartButtonMediator.actions.collect(SmartActionCollector(this))
    }
}

