/*
 * Maps a mission-update EventTeam to its title, giving a label function for team events across the
 * module.
 */
package com.esri.responder.tennineone.architecture.network.backgroundService

import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.MissionUpdate

internal object ProcessMissionEventTeamTitle : (MissionUpdate.EventTeam) -> CharSequence {
    override fun invoke(it: MissionUpdate.EventTeam): CharSequence {
        return it.title
    }
}
