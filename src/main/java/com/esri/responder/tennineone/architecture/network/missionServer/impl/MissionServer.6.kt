package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.network.missionServer.MissionServerMediator
import com.esri.responder.tennineone.common.util.logErrorAndToast
import okhttp3.WebSocketListener

class MissionServer(
    private val db: ResponderDatabaseMediator
) : WebSocketListener(), MissionServerMediator {

    /**
     * Returns only when neither the data update nor the attachment upload reported an error; every
     * failure is logged, toasted and rethrown to the caller.
     */
    override suspend fun sendReport(report: Report): Report {
        val response = sendReportWithAttachments(report)
        var result: Report

        // Branch order matters: the combined failure must be checked first, and the
        // uploaded-attachments case must come before the plain data-error case, or the report
        // would never be saved locally.
        when {
            response.dataError != null
                    && response.attachmentError != null -> {
                val e = Exception("[Task] Both update & attachments upload failed...")
                logErrorAndToast(e, "Message System", e.message.toString())
                throw e
            }
            // Attachments made it to the server, so keep the report locally and mark it for a later sync
            response.dataError != null
                    && response.uploadedAttachments.isNullOrEmpty().not() -> {
                result = response.result.copy(isSyncPending = true)
                db.reportDao.insertOrReplace(result)
                logErrorAndToast(response.dataError, "Message System", "[Report] Attachments uploaded, but update failed...")
                throw response.dataError
            }
            response.dataError != null -> {
                logErrorAndToast(response.dataError, "Message System", "[Report] Update failed...")
                throw response.dataError
            }
            response.attachmentError != null -> {
                logErrorAndToast(response.attachmentError, "Message System", "[Report] Update succeeded but attachments upload failed...")
                throw response.attachmentError
            }
        }
        // Reached only when neither error is set; this copy is returned without being written to
        // reportDao.
        result = response.result.copy(isSyncPending = true)
        return result
    }

}
