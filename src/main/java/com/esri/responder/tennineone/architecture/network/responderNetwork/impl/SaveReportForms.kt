/*
 * Hands the report forms and mission id to reportFormDao.deleteAllByMissionIdAndSave; a null
 * missionId throws NullPointerException before that call.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm

internal suspend fun ResponderNetworkImpl.saveReportForms(missionId: String?, result: List<ReportForm>) {
    db.reportFormDao.deleteAllByMissionIdAndSave(missionId!!, result)
}
