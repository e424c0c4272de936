/*
 * Hands the materials and mission id to materialDao.deleteAllByMissionIdAndSave; a null missionId
 * throws NullPointerException before that call.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.Material

internal suspend fun ResponderNetworkImpl.saveMaterials(missionId: String?, result: List<Material>) {
    db.materialDao.deleteAllByMissionIdAndSave(missionId!!, result)
}
