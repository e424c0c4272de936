/*
 * Saves one mission's fetched members, updating the mission row's memberNames before replacing
 * that mission's member rows.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission

internal fun ResponderNetworkImpl.saveListToDatabaseMembers(missionId: String?, result: List<Member>) {
  // Keep the mission's member names in sync with the fetched members
  val mission: Mission = db.missionDao.getById(missionId!!)!!
  // Duplicate user names collapse to a single entry in the set.
  db.missionDao.update(mission.copy(memberNames = result.map { it.userName }.toSet()))

  db.memberDao.deleteAllByMissionIdAndSave(missionId, result)
}
