/*
 * Hands the reports and mission id to reportDao.deleteAllByMissionIdAndSave; a null missionId
 * throws NullPointerException before that call.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.Report

internal suspend fun ResponderNetworkImpl.saveReports(missionId: String?, result: List<Report>) {
    db.reportDao.deleteAllByMissionIdAndSave(missionId!!, result)
}
