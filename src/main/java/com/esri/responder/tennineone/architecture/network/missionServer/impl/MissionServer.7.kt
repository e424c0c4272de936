package com.esri.responder.tennineone.architecture.network.missionServer.impl

import android.util.Log
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.entity.common.SyncState
import com.esri.responder.tennineone.architecture.database.entity.common.enums.ConnectionState
import com.esri.responder.tennineone.architecture.database.entity.mission.LocationTrack
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.network.missionServer.MissionServerMediator
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.MissionUpdate
import com.esri.responder.tennineone.common.util.logErrorAndToast
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.WebSocketListener

/**
 * Every flow and the database are lateinit, so each getter throws
 * UninitializedPropertyAccessException if it is called before its field is assigned.
 */
class MissionServer: WebSocketListener(), MissionServerMediator {

    /** ------------------------------------------------------------------------
     * Fields
     * ------------------------------------------------------------------------- */

    private lateinit var db: ResponderDatabaseMediator

    private lateinit var serverConnectionState: MutableStateFlow<ConnectionState>
    private lateinit var presenceState: MutableStateFlow<MemberPresence>
    private lateinit var serverSyncProgress: MutableStateFlow<SyncState>

    private lateinit var missionMemberPresence: MutableStateFlow<Set<MemberPresence>>

    private lateinit var receivedLocationTracks: MutableSharedFlow<LocationTrack>
    private lateinit var receivedMessages: MutableSharedFlow<Message>
    private lateinit var receivedTasks: MutableSharedFlow<Task>
    private lateinit var receivedReports: MutableSharedFlow<Report>
    private lateinit var receivedUpdates: MutableSharedFlow<MissionUpdate>

    /** ------------------------------------------------------------------------
     * MissionServerMediator Impl
     * ------------------------------------------------------------------------- */

    /** Sending Task & Report Message */
    override suspend fun sendTaskWithReport(task: Task, report: Report): Pair<Task, Report> {
        Log.d("MissionServer", "Send • Task with Report • ${task.id} ${task.assigneeUserName} ${task.title}")

        /** Report first: upload Report update & attachments */
        val reportResponse: AggregateServerMessageResult<Report> = sendReportWithAttachments(report)

        /** Handle report request & attachment upload errors */
        if (reportResponse.dataError != null || reportResponse.attachmentError != null) {
            // When both fail, a new generic exception is thrown in place of both original errors,
            // so neither cause reaches the caller.
            if (reportResponse.dataError != null && reportResponse.attachmentError != null) {
                val error = Exception("[Report] Both update & attachments upload failed...")
                error.logErrorAndToast("Message System", error.message.toString())
                throw error
            } else if (reportResponse.dataError != null) {
                val error = reportResponse.dataError

                /** Check if we need to mark attachments as synced or not; whether
                 * we reached here from attachment processing or from data processing */
                if (!reportResponse.uploadedAttachments.isNullOrEmpty()) {
                    // The update failed but the attachments went up, so the local row is saved
                    // with attachmentsSyncOk = true even though this call still throws.
                    reportResponse.result!!.copy(attachmentsSyncOk = true).apply {
                        db.reportDao.insertOrReplace(this)
                    }
                    error.logErrorAndToast(
                        "Message System", "[Report] Attachments uploaded, but update failed...")
                } else {
                    error.logErrorAndToast(
                        "Message System", "[Report] Update failed...")
                }
                throw error
            } else {
                // Only the attachments failed. Nothing is written to the database, and the
                // attachment error itself is rethrown.
                reportResponse.attachmentError!!.logErrorAndToast(
                    "Message System", "[Report] Update succeeded but attachments upload failed...")
                throw reportResponse.attachmentError
            }
        }

        // Both errors are null here, so result is expected to be set. The report is marked as
        // having its attachments synced.
        val uploadedReport = reportResponse.result!!.copy(attachmentsSyncOk = true)
        // The task is linked to the report id the server returned, so the report must be uploaded
        // first. Any report failure throws before the task is sent.
        val taskWithReportId = task.copy(relatedReportId = uploadedReport.id)

        /** Task second: upload Task update & attachments */
        val taskResponse: AggregateServerMessageResult<Task> = sendTaskWithAttachments(taskWithReportId)

        /** Handle task request & attachment upload errors */
        if (taskResponse.dataError != null || taskResponse.attachmentError != null) {
            // The report is already on the server at this point. Any throw below leaves it
            // uploaded, and its result is not returned to the caller.
            if (taskResponse.dataError != null && taskResponse.attachmentError != null) {
                val error = Exception("[Task] Both update & attachments upload failed...")
                error.logErrorAndToast("Message System", error.message.toString())
                throw error
            } else if (taskResponse.dataError != null) {
                val error = taskResponse.dataError

                /** Check if we need to mark attachments as synced or not; whether
                 * we reached here from attachment processing or from data processing */
                if (!taskResponse.uploadedAttachments.isNullOrEmpty()) {
                    // This mirrors the report branch: the attachments reached the server, so only
                    // the update is left unsynced.
                    taskResponse.result!!.copy(attachmentsSyncOk = true).apply {
                        db.taskDao.insertOrReplace(this)
                    }
                    error.logErrorAndToast(
                        "Message System", "[Task] Attachments uploaded, but update failed...")
                } else {
                    error.logErrorAndToast(
                        "Message System", "[Task] Update failed...")
                }
                throw error
            } else {
                taskResponse.attachmentError!!.logErrorAndToast(
                    "Message System", "[Task] Update succeeded but attachments upload failed...")
                throw taskResponse.attachmentError
            }
        }

        val uploadedTask = taskResponse.result!!.copy(attachmentsSyncOk = true)

        // The pair is ordered task first, report second, even though the report was uploaded
        // first.
        return Pair(uploadedTask, uploadedReport)
    }

    /** Receive Flows */
    override fun getServerConnectionState(): MutableStateFlow<ConnectionState> = serverConnectionState
    override fun getPresenceState(): MutableStateFlow<MemberPresence> = presenceState
    override fun getServerSyncProgress(): MutableStateFlow<SyncState> = serverSyncProgress
    override fun getMissionMemberPresence(): MutableStateFlow<Set<MemberPresence>> = missionMemberPresence
    override fun getReceivedLocationTracks(): MutableSharedFlow<LocationTrack> = receivedLocationTracks
    override fun getReceivedMessages(): MutableSharedFlow<Message> = receivedMessages
    override fun getReceivedTasks(): MutableSharedFlow<@JvmSuppressWildcards Task> = receivedTasks
    override fun getReceivedReports(): MutableSharedFlow<@JvmSuppressWildcards Report> = receivedReports
    override fun getReceivedUpdates(): MutableSharedFlow<@JvmSuppressWildcards MissionUpdate> = receivedUpdates

}
