/*
 * Writes one Mission through missionDao.insertOrReplace; the cast throws on null, so nothing is
 * written.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.Mission

internal fun ResponderNetworkImpl.saveItemToDatabaseMission(result: Mission?) {
  db.missionDao.insertOrReplace(result as Mission)
}
