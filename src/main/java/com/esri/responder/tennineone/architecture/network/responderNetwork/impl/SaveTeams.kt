/*
 * Writes the team ids onto the mission row first, then saves the teams through teamDao.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.Team

internal suspend fun ResponderNetworkImpl.saveTeams(missionId: String?, result: List<Team>) {
    // Throws if missionId is null or no mission row has that id; repeated team ids collapse into
    // one set entry.
    db.missionDao.getById(missionId!!)!!
        .copy(missionTeams = result.map { team -> team.id }.toSet())
        .also { db.missionDao.update(it) }

    db.teamDao.deleteAllByMissionIdAndSave(missionId, result)
}
