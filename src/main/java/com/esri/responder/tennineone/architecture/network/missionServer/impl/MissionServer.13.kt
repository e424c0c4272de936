package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.network.missionServer.MissionServerMediator
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessage
import com.esri.responder.tennineone.common.coroutine.createNetworkCoroutineScope
import com.esri.responder.tennineone.common.util.attachmentSource
import com.esri.responder.tennineone.common.util.getLocalAttachments
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import kotlin.coroutines.resume

class MissionServer (
    private val onServerDown: () -> Unit) : WebSocketListener(), MissionServerMediator {

    companion object {
    } //companion object

    /**
     * Sends attachments from original message to server
     */
    private suspend fun WebSocket.sendAttachments (
        originalMessage: Message,
        missionId: String?,
        serverMessage: ServerMessage,
        sourceLayerUrl: String) = suspendCancellableCoroutine<AggregateServerMessageResult<Message>> { outerCoroutine ->
        val localAttachments = getDb().getLocalAttachments(originalMessage.attachments)
        val attachmentSource = originalMessage.attachmentSource()
        val attachmentFileUploader = getFileTransferMediator().attachmentFileUploader
        // The cast assumes every attachment returned by getLocalAttachments has a Local source,
        // and throws otherwise. The Set drops duplicate paths.
        val attachmentsFilePaths = localAttachments.map { attachment -> (attachment.source as Attachment.Source.Local).filePath }.toSet()

        createNetworkCoroutineScope().launch {
            attachmentFileUploader.run {
                launchWithTimeout(
                    this@sendAttachments,
                    showBlockingProgressNotification = false,
                    name = attachmentSource,
                    attachmentsFilePaths = attachmentsFilePaths,
                    outerCoroutine = outerCoroutine) {
                    val validatedLocalAttachments = validateLocalAttachments(localAttachments)
                    val (validLocalAttachments, invalidLocalAttachments, attachmentError) = validatedLocalAttachments

                    var dataError: Throwable? = null
                    var uploadedAttachments: Set<Attachment>? = null

                    //data
                    val newServerMessage = withAttachments(serverMessage, validLocalAttachments)
                    // Failures are captured rather than rethrown, so a data error and an
                    // attachment error can both reach the caller in one result.
                    try {
                        uploadedAttachments = withDownloadNotification {
                            sendMessage(
                                webSocket = this@sendAttachments,
                                originalMessage = originalMessage,
                                missionId = missionId,
                                serverMessage = newServerMessage,
                                sourceLayerUrl = sourceLayerUrl
                            )
                        }.await().also {
                            // Emitted only after the send completes, so a failed send never
                            // triggers message processing.
                            newMessageProcessorFlow.emit(originalMessage.id)
                        }
                    } catch (error: Throwable) {
                        dataError = error
                    }

                    // Skipped when cancelled, so no result is delivered to the caller after
                    // cancellation.
                    if (!isCancelled) {
                        // If the send failed, uploadedAttachments stays null and the result
                        // carries only the invalid attachments.
                        outerCoroutine.resume(AggregateServerMessageResult(
                            originalMessage,
                            setOf(*(uploadedAttachments ?: emptySet()).toTypedArray(), *invalidLocalAttachments.toTypedArray()),
                            dataError,
                            attachmentError
                        ))
                    }
                } //launchWithTimeout
            } //attachmentFileUploader.run
        } //launch
    } //sendAttachments

    /**
     * Helper function to decide whether the new Task should be saved or not based on its status.
     */
    private fun Task.shouldSaveTask(): Boolean {
        // Exhaustive over the enum with no else, so adding a status fails compilation until it is
        // classified here.
        return when(status) {
            Task.Status.ASSIGNED,
            Task.Status.PAUSED,
            Task.Status.IN_PROGRESS -> true
            Task.Status.COMPLETED,
            Task.Status.UNSUPPORTED,
            -> false
        }
    }

    /**
     * WebSocket close codes from RFC 6455: 1000 is a normal closure and 1003 is unsupported data.
     */
    private enum class ClosingStatus (val code: Int) {
        NORMAL(1000),
        FAILURE(1003)
    } //ClosingStatus

    private data class TaskAndReportConflictResult(
        val tasks: List<Task>,
        val tasksWithConflicts: List<Task>,
        val reports: List<Report>,
        val reportsWithConflicts: List<Report>,
        val dependantTaskReportMap: Map<Task, Report>
    ) //TaskAndReportConflictResult

    /**
     * A null error means that stage did not fail.
     */
    class AggregateServerMessageResult<T> (
        val result: T,
        val uploadedAttachments: Set<Attachment>? = null,
        val dataError: Throwable? = null,
        val attachmentError: Throwable? = null
    ) //AggregateServerMessageResult
} //MissionServer
