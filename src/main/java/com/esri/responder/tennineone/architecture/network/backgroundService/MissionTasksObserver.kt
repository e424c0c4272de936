/*
 * Collects task events and passes each one to processTaskEvent with the member and mission given
 * at construction, so one observer serves a single user and mission.
 */
package com.esri.responder.tennineone.architecture.network.backgroundService

import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import kotlinx.coroutines.flow.collect

internal class MissionTasksObserver(
    private val service: ResponderService,
    private val selfUser: Member,
    private val mission: Mission,
) {
    suspend fun observe() {
        service.aggregateServer.missionTasks.collect { value ->
            service.setNotificationIconAsTransceiving()
            // The notification icon is set to transceiving before each event is processed.
            service.processTaskEvent(selfUser, mission, value)
        }
    }
}
