/*
 * Syncs a report's attachments, saves the report that syncAttachments returns, then emits that
 * same saved copy on receivedReports using the network dispatcher.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.esri.responder.tennineone.common.util.syncAttachments

internal suspend fun MissionServer.syncAndEmitReport(report: Report) {
    val attachmentSaved = report.syncAttachments(true)

    db.reportDao.insertOrReplace(attachmentSaved)
    // Emitting after the write means collectors get the version that is already stored.
    receivedReports.emitWithContext(attachmentSaved, CoroutineDispatchers.NETWORK)
}
