/*
 * A function object that returns a team's id as its string value.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.Team

internal object TeamIdSelector : (Team) -> String {
    override fun invoke(team: Team): String = team.id
}
