package com.esri.responder.tennineone.architecture.network.missionServer.impl

import android.util.Log
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.network.arcgis.serverMessageGson
import com.esri.responder.tennineone.architecture.network.arcgis.toServerMessage
import com.esri.responder.tennineone.architecture.network.arcgis.toTask
import com.esri.responder.tennineone.architecture.network.missionServer.MissionServerMediator
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessage
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessageType
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.AttachmentMessageData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.AuthorizationData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.ChatMessageData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.LocationTrackData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.MissionUpdate
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.PresenceData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.ReportData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.ServerData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.SubscriptionData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.TaskData
import com.esri.responder.tennineone.common.coroutine.createNetworkCoroutineScope
import com.esri.responder.tennineone.common.util.attachmentSource
import com.esri.responder.tennineone.common.util.getLocalAttachments
import com.esri.responder.tennineone.common.util.getServerAttachmentsSet
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class MissionServer : WebSocketListener(), MissionServerMediator {

    companion object

    // Decodes the payload into the data class that belongs to the message type; UNKNOWN keeps the raw JSON.
    private inline fun <reified T: Any> parseServerData(message: ServerMessage): T {
        val clazz = when (message.type) {
            ServerMessageType.SUBSCRIPTION -> SubscriptionData::class.java
            ServerMessageType.CHAT -> ChatMessageData::class.java
            ServerMessageType.ATTACHMENT -> AttachmentMessageData::class.java
            ServerMessageType.REPORT -> ReportData::class.java
            ServerMessageType.TASK -> TaskData::class.java
            ServerMessageType.TRACK -> LocationTrackData::class.java
            ServerMessageType.INFO -> MissionUpdate::class.java
            ServerMessageType.SERVER -> ServerData::class.java
            ServerMessageType.AUTHORIZATION -> AuthorizationData::class.java
            ServerMessageType.PRESENCE -> PresenceData::class.java
            ServerMessageType.UNKNOWN -> return message.dataJson as T
        }
        // T is reified, so this cast is checked at runtime. Asking for a type other than the one
        // mapped to message.type throws ClassCastException here.
        return serverMessageGson.fromJson(message.dataJson, clazz) as T
    }

    private var webSocket: WebSocket? = null
    private var selfUser: Member? = null

    /**
     * Needed for the cast of the sendAttachments result to AggregateServerMessageResult<Task>.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun sendTaskWithAttachments(task: Task): AggregateServerMessageResult<Task> {
        checkMissionIdOrThrowError(task.missionId)
        val arcGISData = getArcGISDataOrError(task.missionId)


        Log.d("MissionServer", "Send • Task • ${task.title} • ${task.assigneeUserName} ")

        // Captured once so the upload coroutine below resends on this same socket even if the
        // property is reassigned meanwhile.
        val webSocket = this.webSocket
        val message = task.toServerMessage(
            sender = selfUser!!.userName,
            recipient = arcGISData.featureLayerInfo.tasks.featureServiceUrl,
            reportRecipient = task.reportFormId?.let { arcGISData.featureLayerInfo.getReportLayerInfo(it)?.featureServiceUrl })
        val requiresCreatedItem = false
        val resourceId = message.resourceId
        val attachmentUrl = arcGISData.featureLayerInfo.tasks.featureServiceUrl

        val model: Any = task
        if (model is Message && model.isMessageStoredOnServer()) {
            return webSocket.sendAttachments(model, resourceId, message, attachmentUrl) as AggregateServerMessageResult<Task>
        }

        val resp = webSocket.send(message)
        // On a server error the caller gets its own task back unchanged.
        val result: Task = if (resp.hasError()) {
            task
        } else {
            val data = parseServerData<TaskData>(resp)
            val mapped = data.toTask(arcGISData)
            // Attachments come from the local task, not the server reply.
            mapped.copy(attachments = getServerAttachmentsSet(task.attachments))
        }

        val localAttachments = getLocalAttachments(db, task.attachments)
        val source = attachmentSource(result)

        // With no local files to upload, the first send is the whole result.
        if (localAttachments.isEmpty()) {
            return AggregateServerMessageResult(result, serverError = resp.error)
        }
        if (resp.hasError() && requiresCreatedItem) {
            return AggregateServerMessageResult(result, serverError = resp.error,
                attachmentError = IllegalStateException("Couldn't create item to add attachments too"))
        }

        // Suspends until the launched job resumes it, exactly once, whether the upload succeeds or
        // fails.
        return suspendCoroutine { continuation ->
            val attachmentFileUploader = fileTransferMediator.attachmentFileUploader
            // Throws ClassCastException if any returned attachment lacks a Local source. toSet
            // uploads a path shared by two attachments only once.
            val localAttachmentPaths = localAttachments.map { (it.source as Attachment.Source.Local).filePath }.toSet()
            createNetworkCoroutineScope().launch {
                // Upload or resend failures are captured as attachmentError instead of thrown.
                // serverError always reflects the first send.
                val attachmentError = runCatching {
                    attachmentFileUploader.upload(localAttachmentPaths)
                    // The message built before the upload is sent again once the files are up.
                    webSocket.send(message)
                }.exceptionOrNull()
                Log.d("MissionServer", "Send • Attachments • $resourceId • $source • $attachmentUrl")
                continuation.resume(AggregateServerMessageResult(result, serverError = resp.error,
                    attachmentError = attachmentError))
            }
        }
    }

}
