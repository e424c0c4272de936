/*
 * Maps a database Team to its title, for use wherever a Team needs a text label.
 */
package com.esri.responder.tennineone.architecture.network.backgroundService

import com.esri.responder.tennineone.architecture.database.entity.mission.Team

private object ProcessMissionEventEntityTeamTitle : (Team) -> CharSequence {
    override fun invoke(it: Team): CharSequence {
        return it.title
    }
}
