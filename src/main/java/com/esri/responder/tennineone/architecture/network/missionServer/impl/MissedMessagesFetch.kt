/*
 * Asks the mission server to fetch missed messages for one mission, logging any failure instead of
 * throwing it.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.common.util.logError

internal class MissedMessagesFetch(private val server: MissionServer, private val mission: Mission) {
    suspend operator fun invoke() {
        @Suppress("EXPERIMENTAL_API_USAGE")
        runCatching {
            server.fetchMissedMessages(mission)
        }.onFailure { it.logError() }
    }
}
