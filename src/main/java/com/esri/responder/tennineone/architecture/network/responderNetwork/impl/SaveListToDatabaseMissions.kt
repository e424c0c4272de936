package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.Mission

internal fun ResponderNetworkImpl.saveListToDatabaseMissions(result: List<Mission>) {
  // Replaces all stored missions with the fetched list
  db.missionDao.deleteAllAndSave(result)
}
