/*
 * Does the same steps as the internal syncAndEmitReport, but it is private, so only code in this
 * file can call this copy.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.esri.responder.tennineone.common.util.syncAttachments

private suspend fun MissionServer.syncAndEmitReport(report: Report) {
    val attachmentSaved = report.syncAttachments(true)

    db.reportDao.insertOrReplace(attachmentSaved)
    receivedReports.emitWithContext(attachmentSaved, CoroutineDispatchers.NETWORK)
}
