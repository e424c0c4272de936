/*
 * Hands the offline map areas and mission id to mapAreaDao.deleteAllByMissionIdAndSave; a null
 * missionId throws NullPointerException before that call.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.OfflineMapArea

internal suspend fun ResponderNetworkImpl.saveOfflineMapAreas(missionId: String?, result: List<OfflineMapArea>) {
    db.mapAreaDao.deleteAllByMissionIdAndSave(missionId!!, result)
}
