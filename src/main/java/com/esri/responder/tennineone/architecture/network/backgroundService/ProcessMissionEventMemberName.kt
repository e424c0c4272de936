/*
 * Maps a mission-update EventMember to its full name, giving a label function visible across the
 * module.
 */
package com.esri.responder.tennineone.architecture.network.backgroundService

import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.MissionUpdate

internal object ProcessMissionEventMemberName : (MissionUpdate.EventMember) -> CharSequence {
    override fun invoke(it: MissionUpdate.EventMember): CharSequence {
        return it.fullName
    }
}
