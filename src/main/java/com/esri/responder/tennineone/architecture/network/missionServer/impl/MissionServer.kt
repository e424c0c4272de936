/*
 * Keeps one WebSocket session to a mission's server and bridges it to the app through state flows
 * and shared flows. connect launches connectToMissionServer, which resolves the server and a
 * token, opens the socket with this object as its listener, forwards items not yet stored on the
 * server or fetches remote data, and then subscribes to every event type. Each outgoing send parks
 * a continuation in webSocketContinuationMap under its message id. onMessage resumes that
 * continuation when a reply with the same id arrives, and hands every other frame to
 * processMessage, which stores and emits it. A socket failure or server code 4555 drops the
 * session and starts a backoff reconnect loop. disconnect cancels parentJob and clears the
 * mission.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import android.util.Log
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.arcgis.ArcGISData
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.common.MessageException
import com.esri.responder.tennineone.architecture.database.entity.common.MissionUnavailableException
import com.esri.responder.tennineone.architecture.database.entity.common.SyncItem
import com.esri.responder.tennineone.architecture.database.entity.common.SyncState
import com.esri.responder.tennineone.architecture.database.entity.common.enums.ConnectionState
import com.esri.responder.tennineone.architecture.database.entity.common.enums.MemberType
import com.esri.responder.tennineone.architecture.database.entity.common.enums.PresenceStatus
import com.esri.responder.tennineone.architecture.database.entity.mission.LocationTrack
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.network.arcgis.PortalNetworkMediator
import com.esri.responder.tennineone.architecture.network.arcgis.SyncedPortal
import com.esri.responder.tennineone.architecture.network.arcgis.createPresenceStatusMessage
import com.esri.responder.tennineone.architecture.network.arcgis.createSubscriptionMessage
import com.esri.responder.tennineone.architecture.network.arcgis.getSource
import com.esri.responder.tennineone.architecture.network.arcgis.serverMessageGson
import com.esri.responder.tennineone.architecture.network.arcgis.toJson
import com.esri.responder.tennineone.architecture.network.arcgis.toLocationTrack
import com.esri.responder.tennineone.architecture.network.arcgis.toMemberPresence
import com.esri.responder.tennineone.architecture.network.arcgis.toMemberState
import com.esri.responder.tennineone.architecture.network.arcgis.toMessage
import com.esri.responder.tennineone.architecture.network.arcgis.toReport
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
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.Operation
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.PresenceData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.ReportData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.ServerData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.SubscriptionData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.TaskData
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.architecture.network.retrofit.ServiceGenerator
import com.esri.responder.tennineone.architecture.network.retrofit.dataModel.ServerListInfo
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.coroutine.createNetworkCoroutineScope
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.esri.responder.tennineone.common.system.SystemUtils
import com.esri.responder.tennineone.common.util.attachmentSource
import com.esri.responder.tennineone.common.util.elapsedTimeStringDebug
import com.esri.responder.tennineone.common.util.getFederatedToken
import com.esri.responder.tennineone.common.util.getLocalAttachments
import com.esri.responder.tennineone.common.util.getServerAttachmentsSet
import com.esri.responder.tennineone.common.util.getServerListInfo
import com.esri.responder.tennineone.common.util.isNowOrBefore
import com.esri.responder.tennineone.common.util.logError
import com.esri.responder.tennineone.common.util.logErrorAndToast
import com.esri.responder.tennineone.common.util.selfMember
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.koin.ext.getFullName

/**
 * The same instance is the mediator the app calls and the OkHttp listener of the socket it opens,
 * because connectToMissionServer passes this to createWebSocket. Listener callbacks therefore run
 * on OkHttp's thread, while the send methods run in coroutines, and both sides read and write the
 * plain var fields below.
 */
class MissionServer(
    val network: ResponderNetworkMediator,
    private val portalNetwork: PortalNetworkMediator,
    val db: ResponderDatabaseMediator,
    val sessionInfoRepo: ResponderSessionInfoRepository,
    val fileTransferMediator: ResponderFileTransferMediator
) : WebSocketListener(), MissionServerMediator {
    companion object {
        private const val TAG = "MissionServer"
        /**
         * Upper bound for one request–reply round trip in send. After 30 seconds withTimeout
         * cancels the wait, which removes the parked continuation, and the caller receives a
         * TimeoutCancellationException.
         */
        private const val WEBSOCKET_MESSAGE_TIMEOUT_IN_MS = 30_000L
        /**
         * A reconnect attempt waits this long times the failed attempts so far (at most 6 + 1).
         */
        private const val RECONNECT_DELAY_IN_MS = 1_000L
        /**
         * Caps the multiplier in connectToServerReducerFlow. From the seventh wait on, every wait
         * is 7 seconds.
         */
        private const val MAX_RECONNECT_BACKOFF = 6
    }

    /**
     * Every session coroutine is launched through a scope from this object, and disconnect calls
     * cancel on it.
     */
    internal val parentJob = ParentJob()
    /**
     * Current socket, or null when no session is open. connectToMissionServer sets it, and
     * disconnect and onFailure clear it. Several send paths copy it into a local first, so each
     * call keeps working with one socket even if onFailure clears the field in the meantime.
     */
    private var webSocket: WebSocket? = null
    /**
     * Mission of the current session. connectedMission exposes it, and checkMissionIdOrThrowError
     * compares every outgoing item against its id.
     */
    private var mission: Mission? = null
    /**
     * Signed-in member, set at connect. Outgoing payloads take the sender name from it, and
     * incoming chat, presence and reports are compared with it to skip the user's own items.
     */
    private var selfUser: Member? = null
    private var previousConnectivityState: Boolean? = null
    /**
     * Counts the failed attempts of the current reconnect loop. attemptReconnect starts a loop
     * only while it is zero, and both cancelReconnect and a successful attempt reset it.
     */
    private var reconnectAttempts = 0
    /**
     * Job of the running reconnect loop. tryReconnect and cancelReconnect cancel it before
     * anything new starts.
     */
    private var reconnectConnectivityJob: Job? = null
    private var reconnectTimerJob: Job? = null
    /**
     * Per-session monitor jobs. connectToMissionServer cancels the previous job before it launches
     * a new one, so repeated connects do not stack collectors.
     */
    private var connectionStateJob: Job? = null
    private var staleTimesJob: Job? = null

    /**
     * Becomes CONNECTED only when connectToMissionServer has created the socket. onFailure reads
     * it to decide whether a drop starts a reconnect or simply forgets the session.
     */
    override val serverConnectionState = MutableStateFlow(ConnectionState.DISCONNECTED)

    /**
     * Presence of the signed-in user. It starts empty, and connectToMissionServer sets it to
     * RESPONDER, NONE and SERVER. A successful sendMemberPresence replaces it with the server's
     * echo. disconnect and onFailure reset the state and the connection type but keep the user
     * name.
     */
    override val presenceState = MutableStateFlow(
        MemberPresence(
            memberState = MemberPresence.MemberState.NONE,
            memberType = MemberPresence.MemberType.NONE,
            memberConnectionType = MemberPresence.MemberConnectionType.DISCONNECTED
        )
    )

    /**
     * Reset to Idle on each connect. Synchronizing and SyncComplete appear only when stored items
     * were pending and were forwarded.
     */
    override val serverSyncProgress = MutableStateFlow<SyncState>(SyncState.Idle)

    /**
     * Presence of the other mission members, kept to one entry per user name by the reduce
     * overloads. TRACK and PRESENCE frames feed it, and monitorPresenceStaleTimes ages it.
     */
    override val missionMemberPresence = MutableStateFlow<Set<MemberPresence>>(setOf())

    /**
     * These received flows have no replay or buffer. A value reaches only the collectors that are
     * subscribed when it is emitted, emit waits until each of them has taken it, and with no
     * subscriber the value is dropped.
     */
    override val receivedLocationTracks = MutableSharedFlow<LocationTrack>()

    override val receivedMessages = MutableSharedFlow<Message>()

    override val receivedTasks = MutableSharedFlow<Task>()

    override val receivedReports = MutableSharedFlow<Report>()

    override val receivedUpdates = MutableSharedFlow<MissionUpdate>()

    // Continuations waiting for a server message, by key. Touched from the OkHttp thread too.
    internal val webSocketContinuationMap = ConcurrentHashMap<String, Continuation<ServerMessage>>()

    /**
     * Close codes passed to WebSocket.close. NORMAL is used when the user disconnects, and FAILURE
     * is the fallback in onFailure.
     */
    private enum class ClosingStatus(val code: Int) {
        NORMAL(1000),
        FAILURE(1003)
    }

    /**
     * Returns at once and builds the session in a launched coroutine. Errors from
     * connectToMissionServer, such as MissionUnavailableException, therefore stay in that
     * coroutine and are not thrown to this caller. A pending reconnect is cancelled and an open
     * socket is closed before the new session starts.
     */
    override fun connect(mission: Mission) {
        cancelReconnect()
        if (webSocket != null) disconnect()

        val self = sessionInfoRepo.selfMember()

        parentJob.scope(CoroutineDispatchers.NETWORK).launch {
            connectToMissionServer(mission, self)
        }
    }

    /**
     * Ends the session in a fixed order. It cancels the session coroutines, publishes DISCONNECTED
     * and an empty presence, closes the socket with NORMAL, and then records the disconnect time
     * for the mission. The mission is needed for that last step, so it is cleared only at the end.
     */
    override fun disconnect() {
        // One timestamp serves both the presence reset and the stored session time, so the two
        // values agree.
        val userDisconnectionTime = Instant.now()
        parentJob.cancel()
        serverConnectionState.emitWithContext(ConnectionState.DISCONNECTED, CoroutineDispatchers.NETWORK)
        presenceState.emitWithContext(
            MemberPresence(
                memberState = MemberPresence.MemberState.NONE,
                memberUserName = presenceState.value.memberUserName,
                memberType = MemberPresence.MemberType.NONE,
                memberConnectionType = MemberPresence.MemberConnectionType.DISCONNECTED,
                timeStamp = userDisconnectionTime
            ),
            CoroutineDispatchers.NETWORK
        )
        // After the field is cleared, later sends fail with IllegalStateException "WebSocket is
        // null" until connect opens a new socket.
        webSocket?.close(ClosingStatus.NORMAL.code, "")
        webSocket = null

        // When disconnecting store the presence disconnection time
        this.mission?.let { mission ->
            sessionInfoRepo.getSessionInfo()?.reduceLastLoginTime(mission.id, userDisconnectionTime)
                ?.also { sessionInfo -> sessionInfoRepo.update(sessionInfo) }
        }

        this.mission = null
    }

    override val connectedMission: Mission?
        get() = mission

    /**
     * Pushes the user's AVAILABLE or AWAY state to the presence layer and waits for the server's
     * reply. The reply, read as presence data, becomes the new presenceState. The call needs a
     * connected mission, that mission's ArcGIS data in the database, and selfUser set. An error in
     * the reply is thrown. Otherwise the input is returned marked as stored on the server.
     */
    override suspend fun sendMemberPresence(presence: MemberPresence): MemberPresence {
        Log.d(TAG, "[${getScopeId()}] Send Member Presence mission id == ${connectedMission?.id ?: "no mission id!"} ")
        // With no connected mission, the call throws before any lookup or network work.
        val connectedMissionId = connectedMission?.id ?: throw Exception("No Mission Id!")
        return getArcGISDataOrError(connectedMissionId).let { missionData ->
            Log.d(TAG, "Send • MemberPresence • ${presence.memberState.name}")
            val websocket = this.webSocket
            val presenceUpdateMessageData = createPresenceStatusMessage(
                missionId = missionData.missionId,
                senderUserName = selfUser!!.userName,
                presenceStatus = when (presence.memberState) {
                    MemberPresence.MemberState.AVAILABLE -> PresenceStatus.AVAILABLE
                    MemberPresence.MemberState.AWAY -> PresenceStatus.AWAY
                    // NONE has no server status, so asking to send it throws here, before any
                    // frame is built or sent.
                    MemberPresence.MemberState.NONE -> throw UnsupportedOperationException("MemberState.NONE not supported")
                },
                layerUrl = missionData.featureLayerInfo.presence.featureServiceUrl
            )
            // Suspends until the reply with this message's id arrives, or until the 30-second
            // timeout in send runs out.
            val presenceUpdateResponseMessage = send(websocket, presenceUpdateMessageData)
            presenceUpdateResponseMessage.error?.let {
                throw it
            } ?: run {
                // Decodes the reply by its own type and then casts the result to PresenceData. The
                // call therefore completes normally only when the server answers with a PRESENCE
                // payload.
                val selfMemberPresenceData = (when (presenceUpdateResponseMessage.type) {
                    ServerMessageType.SUBSCRIPTION -> serverMessageGson.fromJson(presenceUpdateResponseMessage.dataJson, SubscriptionData::class.java)
                    ServerMessageType.CHAT -> serverMessageGson.fromJson(presenceUpdateResponseMessage.dataJson, ChatMessageData::class.java)
                    ServerMessageType.ATTACHMENT -> serverMessageGson.fromJson(presenceUpdateResponseMessage.dataJson, AttachmentMessageData::class.java)
                    ServerMessageType.REPORT -> serverMessageGson.fromJson(presenceUpdateResponseMessage.dataJson, ReportData::class.java)
                    ServerMessageType.TASK -> serverMessageGson.fromJson(presenceUpdateResponseMessage.dataJson, TaskData::class.java)
                    ServerMessageType.TRACK -> serverMessageGson.fromJson(presenceUpdateResponseMessage.dataJson, LocationTrackData::class.java)
                    ServerMessageType.INFO -> serverMessageGson.fromJson(presenceUpdateResponseMessage.dataJson, MissionUpdate::class.java)
                    ServerMessageType.SERVER -> serverMessageGson.fromJson(presenceUpdateResponseMessage.dataJson, ServerData::class.java)
                    ServerMessageType.AUTHORIZATION -> serverMessageGson.fromJson(presenceUpdateResponseMessage.dataJson, AuthorizationData::class.java)
                    ServerMessageType.PRESENCE -> serverMessageGson.fromJson(presenceUpdateResponseMessage.dataJson, PresenceData::class.java)
                    ServerMessageType.UNKNOWN -> presenceUpdateResponseMessage.dataJson as PresenceData
                } as PresenceData).toMemberPresence()
                Log.d(TAG, "Presence • Self User -> ${selfMemberPresenceData.memberUserName} • ${selfMemberPresenceData.memberType.name} • ${selfMemberPresenceData.memberState}")
                // The server's echo, not the requested value, becomes the user's presence, so
                // presenceState shows what the server stored.
                presenceState.emit(selfMemberPresenceData)
            }

            // The caller gets back its own object with isStoredOnServer set, not the parsed echo.
            presence.copy(isStoredOnServer = true)
        }
    }


    /**
     * Sends a track to the tracks layer over the socket and maps the reply back to a
     * LocationTrack. The track must belong to the connected mission, and that mission's ArcGIS
     * data must be stored. An error reply is rethrown unchanged.
     */
    override suspend fun sendLocationTrack(locationTrack: LocationTrack): LocationTrack {
        checkMissionIdOrThrowError(locationTrack.missionId)
        val arcGISData = getArcGISDataOrError(locationTrack.missionId)
        Log.d(TAG, "Send • TRACK • ${locationTrack.memberUsername}")
        val outgoingServerMessage = locationTrack.toServerMessage(arcGISData.featureLayerInfo.tracks.featureServiceUrl)
        // Uses the WebSocket? extension below, which throws IllegalStateException when no socket
        // is open and times out after 30 seconds.
        val incomingServerMessage = webSocket.send(outgoingServerMessage)

        if (incomingServerMessage.error != null) {
            throw incomingServerMessage.error!!
        }

        // The reply payload is parsed by its message type and must match the requested entity type
        return when (LocationTrack::class) {
            Message::class -> {
                val serverMessageData: ChatMessageData =
                    runCatching {
                        when (incomingServerMessage.type) {
                            ServerMessageType.CHAT -> serverMessageGson.fromJson(incomingServerMessage.dataJson, ChatMessageData::class.java) as ChatMessageData
                            ServerMessageType.ATTACHMENT -> serverMessageGson.fromJson(incomingServerMessage.dataJson, AttachmentMessageData::class.java) as ChatMessageData
                            ServerMessageType.TRACK -> serverMessageGson.fromJson(incomingServerMessage.dataJson, LocationTrackData::class.java) as ChatMessageData
                            ServerMessageType.TASK -> serverMessageGson.fromJson(incomingServerMessage.dataJson, TaskData::class.java) as ChatMessageData
                            ServerMessageType.REPORT -> serverMessageGson.fromJson(incomingServerMessage.dataJson, ReportData::class.java) as ChatMessageData
                            ServerMessageType.INFO -> serverMessageGson.fromJson(incomingServerMessage.dataJson, MissionUpdate::class.java) as ChatMessageData
                            ServerMessageType.SUBSCRIPTION -> serverMessageGson.fromJson(incomingServerMessage.dataJson, SubscriptionData::class.java) as ChatMessageData
                            ServerMessageType.AUTHORIZATION -> serverMessageGson.fromJson(incomingServerMessage.dataJson, AuthorizationData::class.java) as ChatMessageData
                            ServerMessageType.SERVER -> serverMessageGson.fromJson(incomingServerMessage.dataJson, ServerData::class.java) as ChatMessageData
                            ServerMessageType.PRESENCE -> serverMessageGson.fromJson(incomingServerMessage.dataJson, PresenceData::class.java) as ChatMessageData
                            ServerMessageType.UNKNOWN -> incomingServerMessage.dataJson as ChatMessageData
                        }
                    }.getOrThrow()

                val message = serverMessageData.toMessage(arcGISData)

                message as LocationTrack
            }
            // This branch is taken on every call, because the subject of the when is
            // LocationTrack::class itself. The reply must carry a TRACK payload for the cast to
            // LocationTrackData to hold.
            LocationTrack::class -> {
                // runCatching followed by getOrThrow rethrows the same exception, so a failed
                // parse or cast leaves the method with that error.
                val serverMessageData: LocationTrackData =
                    runCatching {
                        when (incomingServerMessage.type) {
                            ServerMessageType.CHAT -> serverMessageGson.fromJson(incomingServerMessage.dataJson, ChatMessageData::class.java) as LocationTrackData
                            ServerMessageType.ATTACHMENT -> serverMessageGson.fromJson(incomingServerMessage.dataJson, AttachmentMessageData::class.java) as LocationTrackData
                            ServerMessageType.TRACK -> serverMessageGson.fromJson(incomingServerMessage.dataJson, LocationTrackData::class.java) as LocationTrackData
                            ServerMessageType.TASK -> serverMessageGson.fromJson(incomingServerMessage.dataJson, TaskData::class.java) as LocationTrackData
                            ServerMessageType.REPORT -> serverMessageGson.fromJson(incomingServerMessage.dataJson, ReportData::class.java) as LocationTrackData
                            ServerMessageType.INFO -> serverMessageGson.fromJson(incomingServerMessage.dataJson, MissionUpdate::class.java) as LocationTrackData
                            ServerMessageType.SUBSCRIPTION -> serverMessageGson.fromJson(incomingServerMessage.dataJson, SubscriptionData::class.java) as LocationTrackData
                            ServerMessageType.AUTHORIZATION -> serverMessageGson.fromJson(incomingServerMessage.dataJson, AuthorizationData::class.java) as LocationTrackData
                            ServerMessageType.SERVER -> serverMessageGson.fromJson(incomingServerMessage.dataJson, ServerData::class.java) as LocationTrackData
                            ServerMessageType.PRESENCE -> serverMessageGson.fromJson(incomingServerMessage.dataJson, PresenceData::class.java) as LocationTrackData
                            ServerMessageType.UNKNOWN -> incomingServerMessage.dataJson as LocationTrackData
                        }
                    }.getOrThrow()

                // The returned track is built from the server's echo with the mission's ArcGIS
                // data, not taken from the argument.
                serverMessageData.toLocationTrack(arcGISData)
            }
            Task::class -> {
                val serverMessageData: TaskData =
                    runCatching {
                        when (incomingServerMessage.type) {
                            ServerMessageType.CHAT -> serverMessageGson.fromJson(incomingServerMessage.dataJson, ChatMessageData::class.java) as TaskData
                            ServerMessageType.ATTACHMENT -> serverMessageGson.fromJson(incomingServerMessage.dataJson, AttachmentMessageData::class.java) as TaskData
                            ServerMessageType.TRACK -> serverMessageGson.fromJson(incomingServerMessage.dataJson, LocationTrackData::class.java) as TaskData
                            ServerMessageType.TASK -> serverMessageGson.fromJson(incomingServerMessage.dataJson, TaskData::class.java) as TaskData
                            ServerMessageType.REPORT -> serverMessageGson.fromJson(incomingServerMessage.dataJson, ReportData::class.java) as TaskData
                            ServerMessageType.INFO -> serverMessageGson.fromJson(incomingServerMessage.dataJson, MissionUpdate::class.java) as TaskData
                            ServerMessageType.SUBSCRIPTION -> serverMessageGson.fromJson(incomingServerMessage.dataJson, SubscriptionData::class.java) as TaskData
                            ServerMessageType.AUTHORIZATION -> serverMessageGson.fromJson(incomingServerMessage.dataJson, AuthorizationData::class.java) as TaskData
                            ServerMessageType.SERVER -> serverMessageGson.fromJson(incomingServerMessage.dataJson, ServerData::class.java) as TaskData
                            ServerMessageType.PRESENCE -> serverMessageGson.fromJson(incomingServerMessage.dataJson, PresenceData::class.java) as TaskData
                            ServerMessageType.UNKNOWN -> incomingServerMessage.dataJson as TaskData
                        }
                    }.getOrThrow()

                val task = serverMessageData.toTask(arcGISData)

                task as LocationTrack
            }
            else ->
                if (LocationTrack::class == Report::class) {
                    throw IllegalArgumentException("${LocationTrack::class.simpleName} requires a reportForm")
                } else {
                    throw IllegalArgumentException("${LocationTrack::class.simpleName} is not a supported feature type")
                }
        }
    }

    // Sends the message with its attachments and turns any recorded failure into a thrown error.
    override suspend fun sendMessage(message: Message): Message {
        // A failed reply or a failed upload comes back in dataError and attachmentError rather
        // than as an exception. The checks below turn each combination into its own
        // MessageException, which carries result.
        val result = sendMessageWithAttachments(message)

        // The combined failure is checked first, so each branch below sees only one error.
        if (result.dataError != null && result.attachmentError != null) {
            // Data and attachment updates both failed...

            val exception = MessageException.MessageAndAttachmentUpdateException(
                    result.result,
                    "[Chat] Both update & attachments upload failed..."
            )

            exception.logError()

            throw exception
        }

        // Only the data update failed. The exception text depends on whether some attachments
        // still reached the server.
        if (result.dataError != null) {
            // Ouch, our data update failed...

            val messageText = if (result.uploadedAttachments.isNullOrEmpty()) {
                // No attachments uploaded...

                "[Chat] Update failed..."
            } else {
                // Uh oh. We uploaded the attachments but the message update failed...

                "[Chat] Attachments uploaded, but update failed..."
            }

            val exception = MessageException.MessageUpdateException(result.result, messageText)

            // Log and throw.

            exception.logError()

            throw exception
        }

        // Only the upload failed. Unlike the two cases above, this one also shows a toast.
        if (result.attachmentError != null) {
            // The update succeeded, but the attachments upload failed...

            val exception = MessageException.AttachmentUploadException(
                    result.result,
                    "[Chat] Update succeeded but attachments upload failed..."
            )

            // Log, toast and throw.

            exception.logErrorAndToast(
                    "Message System",
                    "[Chat] Update succeeded but attachments upload failed..."
            )

            throw exception
        }

        // If we make it here, we were successful!
        // Return a copy with the two trailing flags set.

        return result.result!!.copy(isMessageStoredOnServer = true, isAttachmentStoredOnServer = true)
    }
    /**
     * Sends a task with its attachments and maps the combined outcome. When both parts fail, a
     * generic Exception is thrown. A data error is rethrown, and the task is first kept locally if
     * some attachments were uploaded. An attachment error is rethrown on its own. On success the
     * echoed task is returned marked as stored. Every failure is logged and toasted.
     */
    override suspend fun sendTask(task: Task): Task {
        val aggServerMessageResult = sendTaskWithAttachments(task)

        return when {

            // Update and attachments-upload failed
            aggServerMessageResult.dataError != null && aggServerMessageResult.attachmentError != null -> {
                val e = Exception("[Task] Both update & attachments upload failed...")
                e.logErrorAndToast("Message System", e.message.toString())
                throw e
            }

            // Update failed
            aggServerMessageResult.dataError != null -> {
                // Only a non-empty upload list counts. Even then the stored copy stays unsynced
                // and dataError is still thrown below.
                if (aggServerMessageResult.uploadedAttachments != null &&
                        aggServerMessageResult.uploadedAttachments.isNullOrEmpty().not()) {

                    // Keep the task locally, since its attachments were uploaded
                    db.taskDao.insertOrReplace(aggServerMessageResult.result.copy(isStoredOnServer = false))

                    // The task was just written with isStoredOnServer false, so the next connect
                    // finds it among the pending tasks and forwards it again.
                    aggServerMessageResult.dataError!!.logErrorAndToast("Message System",
                           "[Task] Attachments uploaded, but update failed...")

                } else {
                    aggServerMessageResult.dataError!!.logErrorAndToast("Message System", "[Task] Update failed...")
                }

                // The original dataError is rethrown without wrapping, so callers see the server's
                // own error.
                throw aggServerMessageResult.dataError!!
            }

            // Attachments-upload failed
            aggServerMessageResult.attachmentError != null -> {
                aggServerMessageResult.attachmentError!!.logErrorAndToast("Message System", "[Task] Update succeeded but attachments upload failed...")
                throw aggServerMessageResult.attachmentError!!
            }

            else -> aggServerMessageResult.result.copy(isStoredOnServer = true)
        }
    }


    // Decodes the payload into the data class that belongs to the message type; UNKNOWN keeps the raw JSON.
    private inline fun <reified T: Any> parseServerData(message: ServerMessage): T {
        // The class is chosen by the message's type, not by T. T only names the target of the cast
        // on return, so a mismatch fails at that cast.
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
            // UNKNOWN skips Gson and returns the raw dataJson cast to T.
            ServerMessageType.UNKNOWN -> return message.dataJson as T
        }
        return serverMessageGson.fromJson(message.dataJson, clazz) as T
    }

    /**
     * Sends a task over the socket, maps the echo back and, when the task has local attachments,
     * uploads them through SendAttachmentsLambda. An error in the reply is not thrown: the
     * original task stays as result and the error goes into dataError. The call needs a connected
     * mission, its ArcGIS data, and selfUser set for the sender name.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun sendTaskWithAttachments(task: Task): AggregateServerMessageResult<Task> {
        checkMissionIdOrThrowError(task.missionId)
        val arcGISData = getArcGISDataOrError(task.missionId)


        Log.d("MissionServer", "Send • Task • ${task.title} • ${task.assigneeUserName} ")

        // Read once, so the task send and the attachment upload use the same socket.
        val webSocket = this.webSocket
        val message = task.toServerMessage(
            senderUserName = selfUser!!.userName,
            layerUrl = arcGISData.featureLayerInfo.tasks.featureServiceUrl,
            reportFormLayerUrl = task.reportFormId?.let { arcGISData.featureLayerInfo.getReportLayerInfo(it)?.featureServiceUrl })
        val requiresCreatedItem = false
        val resourceId = message.resourceId
        val attachmentUrl = arcGISData.featureLayerInfo.tasks.featureServiceUrl

        val model: Any = task
        if (model is Message && model.isMessageStoredOnServer) {
            return webSocket!!.sendAttachments(model, resourceId, message, attachmentUrl) as AggregateServerMessageResult<Task>
        }

        // Suspends for the reply. A timeout, a refused send or a null socket throws here and
        // leaves the method.
        val resp = webSocket.send(message)
        // After an error reply the local task stands in as result, so the steps below still see
        // its own attachments.
        val result: Task = if (resp.hasError()) {
            task
        } else {
            val data = parseServerData<TaskData>(resp)
            val mapped = data.toTask(arcGISData)
            mapped.copy(attachments = task.attachments.getServerAttachmentsSet())
        }

        val localAttachments = db.getLocalAttachments(task.attachments)
        val source = result.attachmentSource()

        // With no local files the result is final, and only the send error, if any, is reported.
        if (localAttachments.isEmpty()) {
            return AggregateServerMessageResult(result, dataError = resp.error)
        }
        if (resp.hasError() && requiresCreatedItem) {
            return AggregateServerMessageResult(result, dataError = resp.error,
                attachmentError = IllegalStateException("Couldn't create item to add attachments too"))
        }

        // The continuation is handed to SendAttachmentsLambda, and this call stays suspended until
        // that continuation is resumed with the combined result.
        return suspendCoroutine { continuation ->
            val attachmentFileUploader = fileTransferMediator.attachmentFileUploader
            // Every entry from getLocalAttachments is cast to a Local source to read its file
            // path. Any other source type fails this cast.
            val localAttachmentPaths = localAttachments.map { (it.source as Attachment.Source.Local).filePath }.toSet()
            // The upload runs in a fresh scope from createNetworkCoroutineScope, not in one of
            // parentJob's scopes.
            createNetworkCoroutineScope().launch {
                Log.d("MissionServer", "Send • Attachments • $resourceId • $source • $attachmentUrl")
                // The upload swaps the local attachment rows for the server ones and announces
                // them with an attachment message; dataError always reflects the first send.
                SendAttachmentsLambda(
                    attachmentFileUploader, localAttachmentPaths,
                    continuation as Continuation<AggregateServerMessageResult<Any?>>,
                    this@MissionServer, webSocket!!, localAttachments, resourceId, source,
                    result, message, attachmentUrl, resp
                )()
            }
        }
    }


    /**
     * Sends a report and its attachments and turns the combined outcome into an exception or a
     * copy marked as stored. The when has no else branch, so success falls through to the copy at
     * the end.
     */
    override suspend fun sendReport(report: Report): Report {
        val response = sendReportWithAttachments(report)
        var result: Report

        // The combined failure is checked before either single one, and the case with uploaded
        // attachments comes before the plain data failure.
        when {
            response.dataError != null
                    && response.attachmentError != null -> {
                val e = Exception("[Task] Both update & attachments upload failed...")
                e.logErrorAndToast("Message System", e.message.toString())
                throw e
            }
            // Attachments made it to the server, so keep the report locally and mark it for a later sync
            response.dataError != null
                    && response.uploadedAttachments.isNullOrEmpty().not() -> {
                result = response.result.copy(isStoredOnServer = false)
                // Stored with isStoredOnServer false, so the next connect finds it among the
                // pending reports and forwards it again.
                db.reportDao.insertOrReplace(result)
                response.dataError.logErrorAndToast("Message System", "[Report] Attachments uploaded, but update failed...")
                throw response.dataError
            }
            response.dataError != null -> {
                response.dataError.logErrorAndToast("Message System", "[Report] Update failed...")
                throw response.dataError
            }
            response.attachmentError != null -> {
                response.attachmentError.logErrorAndToast("Message System", "[Report] Update succeeded but attachments upload failed...")
                throw response.attachmentError
            }
        }
        result = response.result.copy(isStoredOnServer = true)
        return result
    }


    /** ------------------------------------------------------------------------
     * MissionServerMediator Impl
     * ------------------------------------------------------------------------- */

    /** Sending Task & Report Message */
    override suspend fun sendTaskWithReport(task: Task, report: Report): Pair<Task, Report> {
        // The report goes first because the task sent afterwards carries the report's id. A report
        // failure throws before the task is touched.
        Log.d("MissionServer", "Send • Task with Report • ${task.id} ${task.assigneeUserName} ${task.title}")

        /** Report first: upload Report update & attachments */
        val reportResponse: AggregateServerMessageResult<Report> = sendReportWithAttachments(report)

        /** Handle report request & attachment upload errors */
        if (reportResponse.dataError != null || reportResponse.attachmentError != null) {
            // Uses the same decision order as sendReport: both errors, then a data error with or
            // without uploaded attachments, then an attachment error.
            if (reportResponse.dataError != null && reportResponse.attachmentError != null) {
                val error = Exception("[Report] Both update & attachments upload failed...")
                error.logErrorAndToast("Message System", error.message.toString())
                throw error
            } else if (reportResponse.dataError != null) {
                val error = reportResponse.dataError

                /** Check if we need to mark attachments as synced or not; whether
                 * we reached here from attachment processing or from data processing */
                if (!reportResponse.uploadedAttachments.isNullOrEmpty()) {
                    // Kept unsynced, so the report is among the pending items on the next connect.
                    reportResponse.result!!.copy(isStoredOnServer = false).apply {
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
                reportResponse.attachmentError!!.logErrorAndToast(
                    "Message System", "[Report] Update succeeded but attachments upload failed...")
                throw reportResponse.attachmentError
            }
        }

        // The id comes from the server's echo of the report, so the task links to the report as it
        // was stored.
        val uploadedReport = reportResponse.result!!.copy(isStoredOnServer = true)
        val taskWithReportId = task.copy(reportId = uploadedReport.id)

        /** Task second: upload Task update & attachments */
        val taskResponse: AggregateServerMessageResult<Task> = sendTaskWithAttachments(taskWithReportId)

        /** Handle task request & attachment upload errors */
        if (taskResponse.dataError != null || taskResponse.attachmentError != null) {
            // Task errors are handled like report errors. The report has already been sent,
            // though, so a task failure leaves the report on the server.
            if (taskResponse.dataError != null && taskResponse.attachmentError != null) {
                val error = Exception("[Task] Both update & attachments upload failed...")
                error.logErrorAndToast("Message System", error.message.toString())
                throw error
            } else if (taskResponse.dataError != null) {
                val error = taskResponse.dataError

                /** Check if we need to mark attachments as synced or not; whether
                 * we reached here from attachment processing or from data processing */
                if (!taskResponse.uploadedAttachments.isNullOrEmpty()) {
                    // The stored copy keeps the reportId set above, so it stays linked to its
                    // report for a later sync.
                    taskResponse.result!!.copy(isStoredOnServer = false).apply {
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

        val uploadedTask = taskResponse.result!!.copy(isStoredOnServer = true)

        // Both returned copies are marked as stored on the server.
        return Pair(uploadedTask, uploadedReport)
    }


    /**
     * Builds one session step by step. It records the mission and user and confirms membership. It
     * resolves the mission server and a federated token from the server list, fetches connection
     * info, and opens the socket with this object as listener. It then publishes presence and
     * CONNECTED, starts the session monitors, forwards or fetches data, subscribes to every event
     * type and enables location sharing. A throw at any step leaves mission and selfUser set, and
     * the reconnect loop counts any throw as a failed attempt.
     */
    internal suspend fun connectToMissionServer(mission: Mission, selfUser: Member) {
        // Keep the current mission and user
        this.mission = mission
        this.selfUser = selfUser
        // Reset so that a previous session's SyncComplete is not shown for this one.
        serverSyncProgress.emit(SyncState.Idle)

        // Fetch the mission
        val fetchedMission = network.getMission(mission.id)
            ?: throw MissionUnavailableException("User not member of mission")

        // Fetch members; a failure is only logged
        runCatching {
            // Only the call is made here. Its result is not used, and a failure does not stop the
            // connect.
            network.getMissionMembers(mission.id)
        }.onFailure {
            it.logError()
        }

        // Get web socket connection info
        val servers = getServerListInfo()
        // The first entry with the mission-server function is used. Without one, !! throws a
        // NullPointerException and the connect fails.
        val server = servers.servers.firstOrNull {
            it.serverFunction == ServerListInfo.ServerFunction.MISSION_SERVER.value
        }!!
        // Both the hosting-server entry and the mission-server entry are required. A missing
        // hosting entry throws just like a missing mission server.
        val tokenInfo = getFederatedToken(
            hostingServerInfo = servers.servers.firstOrNull {
                it.serverRole == ServerListInfo.ServerRole.HOSTING_SERVER.value
            }!!,
            missionServerInfo = server
        )
        // expires is read as epoch milliseconds here, and passed again as tokenExpirationTimeMs
        // below.
        val tokenExpirationDate = Instant.ofEpochMilli(tokenInfo.expires)
        Log.d(TAG, "Token Expires -> ${tokenExpirationDate.elapsedTimeStringDebug()}")
        // Retrofit base URLs must end with a slash, so one is appended to the server URL.
        val missionServer = ServiceGenerator.createMissionService(
            apiUrl = "${server.safeUrl}/",
            agsPortalCredential = SyncedPortal.credential
        )
        val connectionInfo = missionServer.getConnectionInfo(
            missionId = mission.id,
            token = tokenInfo.token
        )
        // A blank token or a blank message URL is treated as an unavailable mission, and the throw
        // comes before any socket is created.
        if (connectionInfo.token.isBlank() || connectionInfo.getMessageUrl().isBlank()) {
            throw MissionUnavailableException("Server returned blank connection info")
        }
        // From here on this instance receives the socket's callbacks, so onMessage can run before
        // the rest of this method has finished.
        webSocket = ServiceGenerator.createWebSocket(
            connectionInfo = connectionInfo,
            missionWebSocketListener = this,
            tokenExpirationTimeMs = tokenInfo.expires
        )

        // Update presence state
        val presence = MemberPresence(
            memberUserName = selfUser.userName,
            memberType = MemberPresence.MemberType.RESPONDER,
            memberState = MemberPresence.MemberState.NONE,
            memberConnectionType = MemberPresence.MemberConnectionType.SERVER,
            timeStamp = Instant.now(),
            locationTrack = null
        )
        // The user starts as a RESPONDER in state NONE over SERVER. The state changes to AVAILABLE
        // or AWAY only through sendMemberPresence.
        presenceState.emit(presence)
        Log.d(TAG, "Presence • Self User -> ${presence.memberUserName} • ${presence.memberType.name} • ${presence.memberState.name}")

        // Update state
        serverConnectionState.emit(ConnectionState.CONNECTED)

        // Watch the connection state of this mission
        connectionStateJob?.cancel()
        connectionStateJob = parentJob.scope(CoroutineDispatchers.NETWORK).launch {
            // A StateFlow never completes, so this collector lives until parentJob is cancelled.
            // A later connect call cancels it and starts a new one.
            serverConnectionState.collectLatest { state ->
                Log.d(TAG, "Connection • ${mission.id} -> ${state.name}")
            }
        }

        // Clear the presence of members whose last track went stale
        staleTimesJob?.cancel()
        // Cancelled and relaunched on each connect, so one stale-time monitor runs for the current
        // session.
        staleTimesJob = parentJob.scope(CoroutineDispatchers.COMPUTATION).launch {
            monitorPresenceStaleTimes()
        }

        // Collect data not yet stored on the server
        val pendingLocationTracks = db.locationTrackDao.getAllByMissionId(mission.id).filter { !it.isStoredOnServer }
        val pendingMessages = db.messageDao.getAllByMissionId(mission.id).filter { !it.isMessageStoredOnServer }
        val pendingTasks  = db.taskDao.getAllByMissionId(mission.id).filter { !it.isStoredOnServer }
        val pendingReports  = db.reportDao.getAllByMissionId(mission.id).filter { !it.isStoredOnServer }

        // Forward Location Tracks to server, if any
        if (pendingLocationTracks.isNotEmpty()) {
            // Tracks go up over REST in their own coroutine, independently of the WebSocket sync
            // below.
            parentJob.scope(CoroutineDispatchers.NETWORK).launch {
                forwardNewLocationTracks(mission, pendingLocationTracks)
            }
        }

        // Get remote data when nothing is pending
        val mergeState = pendingMessages + pendingTasks + pendingReports
        // Server data is fetched only when no message, task or report is pending. Otherwise the
        // pending items are forwarded and no fetch runs in this connect. Pending tracks do not
        // count here. For example, one unsent task and nothing else makes forwardStoredItems run,
        // and fetchMessages, fetchTasks and fetchReports are skipped.
        if (mergeState.isEmpty()) {
            // Fetch messages in background
            parentJob.scope(CoroutineDispatchers.NETWORK).launch {
                fetchMessages(mission.id)
            }

            // Fetch tasks in background
            parentJob.scope(CoroutineDispatchers.NETWORK).launch {
                fetchTasks(mission)
            }

            // Fetch reports in background
            parentJob.scope(CoroutineDispatchers.NETWORK).launch {
                fetchReports(mission)
            }
        } else {
            // Sync stored data with server; a failure is only logged
            runCatching {
                // The mission's report forms are loaded first and passed to forwardStoredItems
                // together with the pending items.
                val reportForms = db.reportFormDao.getAllByMissionId(mission.id)
                serverSyncProgress.emit(SyncState.Synchronizing)
                Log.d(TAG, "Sync Mission data... Messages(${pendingMessages.size}) Tasks(${pendingTasks.size}) Reports(${pendingReports.size}")
                // Forwarding runs inline, so the event subscription further down is sent only
                // after the sync has finished or failed. That subscription goes out through
                // OkHttp's plain send without a parked continuation, so any reply to it reaches
                // processMessage.
                val syncItems = forwardStoredItems(mission, pendingMessages, pendingTasks, pendingReports, reportForms)
                val result = syncItems.joinToString("\n") { it.toString() }
                Log.d(TAG, "Sync Mission data complete!\n$result")
                serverSyncProgress.emit(SyncState.SyncComplete(syncItems))
            }.onFailure {
                it.logError()
            }
        }

        // Subscribe to events
        webSocket!!.send(
            createSubscriptionMessage(
                fetchedMission.id,
                selfUser.userName,
                SubscriptionData.Subscription.values().toSet()
            ).toJson()
        )
        Log.d(TAG, "Websocket • Subscribed to events")

        // Location sharing is switched on from the main dispatcher, after the rest of the connect
        // has run.
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch {
            // Enable location sharing
            withContext(CoroutineDispatchers.MAIN) {
                enableLocationService()
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    //  WEBSOCKET
    ///////////////////////////////////////////////////////////////////////////

    suspend fun WebSocket?.send(message: ServerMessage): ServerMessage {
        // An extension on a nullable socket, so a missing socket becomes IllegalStateException.
        // The inner return leaves the function directly with the reply. Replies are matched only
        // by message id, so the server must echo the id of the request.
        return this?.let { socket ->
            return withTimeout(WEBSOCKET_MESSAGE_TIMEOUT_IN_MS) {
                suspendCancellableCoroutine<ServerMessage> { cont ->
                    // The continuation is stored before the frame is queued, so a fast reply finds
                    // it in onMessage; a rejected send or a timeout removes it again.
                    webSocketContinuationMap[message.id] = cont
                    cont.invokeOnCancellation { webSocketContinuationMap.remove(message.id) }
                    // OkHttp's send returns false once the socket is closing or its outgoing queue
                    // is full. The waiting caller then gets the exception instead of hanging until
                    // the timeout.
                    if (!socket.send(message.serialize())) {
                        webSocketContinuationMap.remove(message.id)
                        cont.resumeWithException(Exception("Unable to send Message"))
                    }
                }
            }
        } ?: throw IllegalStateException("WebSocket is null")
    }

    /**
     * Plain-call form of the extension above, used by sendMemberPresence.
     */
    internal suspend fun send(webSocket: WebSocket?, message: ServerMessage): ServerMessage =
        webSocket.send(message)

    /**
     * Only logged. The session counts as connected when connectToMissionServer emits CONNECTED,
     * not when this callback fires.
     */
    override fun onOpen(webSocket: WebSocket, response: Response) {
        Log.d(TAG, "Socket Opened")
    }

    /**
     * Runs on OkHttp's reader thread. A frame whose id matches a parked continuation is a reply
     * and resumes that sender. Any other frame is an event and goes to processMessage. An
     * exception from parsing or from processMessage is logged, and the frame is dropped.
     */
    override fun onMessage(webSocket: WebSocket, text: String) {
        try {
            val serverMessage = SystemUtils.gson.fromJson(text, ServerMessage::class.java)
            val continuation = webSocketContinuationMap[serverMessage.id]
            // Removed before resuming, so a second frame with the same id is handled as an event
            // instead of resuming the same continuation twice.
            webSocketContinuationMap.remove(serverMessage.id)
            if (continuation != null) {
                // Resuming hands the reply to the suspended sender, which continues on its own
                // dispatcher rather than on this thread.
                continuation.resumeWith(Result.success(serverMessage))
            } else {
                processMessage(serverMessage, text)
            }
        } catch (e: Exception) {
            Log.e(TAG, "onMessage: Unable to parse message \n\n$text\n\n$e")
        }
    }

    /**
     * Binary frames are decoded as UTF-8 and then handled like text frames.
     */
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        onMessage(webSocket, bytes.utf8())
    }

    /**
     * Only logged. No close is sent back and no reconnect starts from this callback.
     */
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        Log.d(TAG, "onClosing: Socket Closed:\n    $reason")
    }

    /**
     * Called by OkHttp when the socket fails, including a failed handshake. It closes the socket,
     * clears the field and records the time in the mission's session info. It then either starts
     * the reconnect loop, when the session had reached CONNECTED, or forgets the mission and the
     * user.
     */
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        Log.d(TAG, "[${getScopeId()}] Websocket on Failure closed ")
        Log.e(TAG, "onFailure $t")

        // Without an HTTP response, the close code falls back to FAILURE (1003). An HTTP code
        // (e.g. 401 from the handshake) is no valid close code, so FAILURE is sent instead.
        val status = response?.code?.takeIf { it in 1000 until 5000 } ?: ClosingStatus.FAILURE.code
        val reason = response?.message ?: "Unknown Failure"

        webSocket.close(status, reason)
        this.webSocket = null

        // Local copy, so the nullable property is read once and can be smart-cast in the check
        // below.
        val mission = mission

        if (mission != null) {
            val sessionInfo = sessionInfoRepo.getSessionInfo()
            if (sessionInfo != null) {
                sessionInfoRepo.update(sessionInfo.reduceLastLoginTime(mission.id, Instant.now()))
            }
        }

        // Only a session that had reached CONNECTED reconnects. Otherwise mission and selfUser are
        // cleared, and the chat, report and presence branches of processMessage stop matching the
        // user.
        if (serverConnectionState.value == ConnectionState.CONNECTED) {
            presenceState.emitWithContext(
                presenceState.value.copy(
                    memberState = MemberPresence.MemberState.NONE,
                    memberConnectionType = MemberPresence.MemberConnectionType.DISCONNECTED
                ),
                CoroutineDispatchers.NETWORK
            )
            serverConnectionState.emitWithContext(ConnectionState.DISCONNECTED, CoroutineDispatchers.NETWORK)
            // attemptReconnect starts a loop only when no attempt has been counted yet.
            attemptReconnect(this.mission!!, selfUser!!)
        } else {
            this.mission = null
            this.selfUser = null
        }
    }


    // Parses the payload by the message's own type and casts it to the type the caller expects
    private inline fun <reified T> ServerMessage.parseData(): T = when (type) {
        // processMessage calls this only inside the branch for the matching type, so the checked
        // cast to the reified T holds there. UNKNOWN yields the raw dataJson.
        ServerMessageType.SUBSCRIPTION -> serverMessageGson.fromJson(dataJson, SubscriptionData::class.java)
        ServerMessageType.CHAT -> serverMessageGson.fromJson(dataJson, ChatMessageData::class.java)
        ServerMessageType.ATTACHMENT -> serverMessageGson.fromJson(dataJson, AttachmentMessageData::class.java)
        ServerMessageType.REPORT -> serverMessageGson.fromJson(dataJson, ReportData::class.java)
        ServerMessageType.TASK -> serverMessageGson.fromJson(dataJson, TaskData::class.java)
        ServerMessageType.TRACK -> serverMessageGson.fromJson(dataJson, LocationTrackData::class.java)
        ServerMessageType.INFO -> serverMessageGson.fromJson(dataJson, MissionUpdate::class.java)
        ServerMessageType.SERVER -> serverMessageGson.fromJson(dataJson, ServerData::class.java)
        ServerMessageType.AUTHORIZATION -> serverMessageGson.fromJson(dataJson, AuthorizationData::class.java)
        ServerMessageType.PRESENCE -> serverMessageGson.fromJson(dataJson, PresenceData::class.java)
        ServerMessageType.UNKNOWN -> dataJson
    } as T

    /**
     * Handles event frames that are not replies. ArcGIS data is looked up by the frame's
     * resourceId before dispatch, so a frame for a mission without stored data throws, and
     * onMessage drops it. Chat deletes, task writes and report-form lookups run directly on the
     * caller's thread. Persisting chat, attachment updates and report syncs are launched on
     * parentJob's network scope.
     */
    private fun processMessage(message: ServerMessage, json: String) {
        val featureId = message.resourceId
        val arcGISData: ArcGISData = getArcGISDataOrError(featureId)

        when (message.type) {
            ServerMessageType.SUBSCRIPTION -> {
                // The subscription reply is only logged.
                message.parseData<SubscriptionData>().subscriptions.joinToString(", ", transform = processMessageSubscriptionName)
                    .let { Log.d("MissionServer", "Subscribed to: $it") }
            }
            ServerMessageType.CHAT -> {
                val feature = message.parseData<ChatMessageData>().toMessage(arcGISData)
                // With selfUser null, for example after onFailure cleared it, chat frames are
                // ignored.
                selfUser?.let { self ->
                    // When receiving message feature:
                    // - skip its reflection
                    // - drop it from the cache if it goes stale within a minute
                    if (feature.senderUserName != self.userName) {
                        // Example: a message whose staleTime is 30 seconds from now is deleted
                        // from the cache and not emitted. One with 90 seconds left is persisted
                        // and emitted.
                        if (feature.staleTime < Instant.now().plusSeconds(60)) {
                            db.messageDao.deleteById(feature.id)
                            Log.d("MissionServer", "Cache: MESSAGE (${feature.id} • ${feature.messageType} • ${feature.senderUserName}")
                        } else {
                            parentJob.scope(CoroutineDispatchers.NETWORK).launch {
                                persistAndEmitMessage(feature)
                            }
                            Log.d("MissionServer", "Received: MESSAGE (${feature.id} • ${feature.messageType} • ${feature.senderUserName}")
                        }
                    }
                }
            }
            // A null source from getSource means the frame is ignored.
            ServerMessageType.ATTACHMENT -> {
                val data = message.parseData<AttachmentMessageData>()
                val source: Attachment.Source? = data.getSource(arcGISData, db)
                if (source != null) {
                    val layerUrl = data.layerUrl
                    val properties = data.properties
                    parentJob.scope(CoroutineDispatchers.NETWORK).launch {
                        processAttachmentUpdate(source, layerUrl, properties, data, arcGISData, json)
                    }
                }
            }
            // A report is matched to a form by title among the connected mission's forms. With no
            // match only a log line is written. mission!! throws when no mission is set, and
            // onMessage catches that.
            ServerMessageType.REPORT -> {
                message.parseData<ReportData>().let { data ->
                    db.reportFormDao.getAllByMissionId(mission!!.id).find { it.title == data.reportFormTitle }?.let { reportForm ->
                        val feature = data.toReport(arcGISData, reportForm)
                        when (reportForm.type) {
                            // Example: a report by the current user whose lastEditedDate equals
                            // its createdDate is skipped. The same report after an edit, or any
                            // report by another user, is synced.
                            ReportForm.Type.MISSION -> {
                                // The current user's own report is only handled again once it has been modified
                                if (!(feature.creatorUsername == selfUser?.userName && feature.lastEditedDate == feature.createdDate)) {
                                    parentJob.scope(CoroutineDispatchers.NETWORK).launch {
                                        syncAndEmitReport(feature)
                                    }
                                }
                            }
                            // Sensor reports are written to the sensor table with their expire
                            // time as stale time, and then synced like mission reports, without
                            // the self check.
                            ReportForm.Type.SENSOR -> parentJob.scope(CoroutineDispatchers.NETWORK).launch {
                                db.reportSensorDao.insertOrReplace(feature.asReportSensor.copy(staleTime = feature.expireTime))
                                syncAndEmitReport(feature)
                            }
                            else -> {
                            }
                        }
                        // Logged for every matched form, including form types that no branch above
                        // handles.
                        Log.d("MissionServer", "Received: Report • ${feature.id} ${feature.creatorUsername} ${reportForm.title}")
                    } ?: Log.d("MissionServer", "Received: Unknown Report • ${data.reportFormTitle}")
                }
            }
            ServerMessageType.TASK -> {
                // Incoming tasks are marked as stored on the server before any write, so they do
                // not count as pending on the next connect.
                message.parseData<TaskData>().toTask(arcGISData).copy(isStoredOnServer = true).let { feature ->
                    db.apply {
                        // A task is kept only while it is assigned to the current user and still
                        // open: assigned, paused or in progress. Otherwise any stored copy is
                        // deleted, so a reassignment or a completion removes it from the device.
                        if (feature.shouldSaveTask() && feature.assigneeUserName == selfUser?.userName) taskDao.insertOrReplace(feature) else taskDao.deleteById(feature.id)
                    }
                    // Emitted in both cases, so collectors also see tasks that were just deleted.
                    receivedTasks.emitWithContext(feature, CoroutineDispatchers.NETWORK)
                    Log.d("MissionServer", "Received: Task • ${feature.id} ${feature.assigneeUserName} ${feature.title}")
                }
            }
            ServerMessageType.TRACK -> {
                message.parseData<LocationTrackData>().toLocationTrack(arcGISData).also { locationTrack ->
                    receivedLocationTracks.emitWithContext(locationTrack, CoroutineDispatchers.NETWORK)
                    // A track also updates member presence. The current value is read, reduced and
                    // set in one atomic update, so concurrent updates do not overwrite each other.
                    missionMemberPresence.update { reduce(it, locationTrack) }
                    Log.d("MissionServer", "Received: TRACK • ${locationTrack.memberUsername}")
                }
            }
            ServerMessageType.INFO -> {
                // Mission updates are only forwarded to receivedUpdates and are not stored.
                message.parseData<MissionUpdate>().let { missionUpdate ->
                    receivedUpdates.emitWithContext(missionUpdate, CoroutineDispatchers.NETWORK)
                }
            }
            ServerMessageType.SERVER -> {
                // Only code 4555 is acted on. Other server codes are ignored.
                message.parseData<ServerData>().let { serverData ->
                    when (serverData.code) {
                        // 4555: drop the connection and connect again
                        4555 -> {
                            // Copied before disconnect, which sets mission to null.
                            val mission = mission!!
                            val selfUser = selfUser!!
                            // cancelReconnect zeroes the counter, so attemptReconnect below is
                            // sure to start a loop.
                            cancelReconnect()
                            disconnect()
                            attemptReconnect(mission, selfUser)
                        }
                    }
                }
            }
            ServerMessageType.PRESENCE -> {
                message.parseData<PresenceData>().apply {
                    // The user's own presence frames are skipped, because the user's presence is
                    // kept in presenceState instead.
                    if (feature.memberUserName != selfUser?.userName) {
                        missionMemberPresence.update { reduce(it, feature) }
                        Log.d("MissionServer", "Presence • ${feature.memberUserName} • ${feature.memberType} • ${feature.presenceStatus}")
                    }
                }
            }
            // Thrown on OkHttp's thread and caught by the handler in onMessage, which logs it and
            // drops the frame.
            ServerMessageType.AUTHORIZATION -> throw SecurityException("Received Authorization message for non current user.")
            ServerMessageType.UNKNOWN -> {
                Log.e("MissionServer", "onMessage: Unknown Message Type \n" + json)
            }
        }
    }

    /**
     * A frame or failure that arrives after a loop has counted at least one attempt does not start
     * a second loop.
     */
    private fun attemptReconnect(mission: Mission, selfUser: Member) {
        if (reconnectAttempts == 0) {
            tryReconnect(mission, selfUser)
        }
    }

    /**
     * Stops the loop and resets the counter, so the next attemptReconnect starts again with a
     * 1-second wait.
     */
    private fun cancelReconnect() {
        reconnectConnectivityJob?.cancel()
        reconnectAttempts = 0
    }

    /**
     * Replaces any previous loop job with a new one on parentJob's network scope.
     */
    private fun tryReconnect(mission: Mission, selfUser: Member) {
        reconnectConnectivityJob?.cancel()

        reconnectConnectivityJob = with(parentJob.scope(CoroutineDispatchers.NETWORK)) {
            launch {
                connectToServerReducerFlow(selfUser, mission)
            }
        }
    }

    /**
     * Sorts stored tasks by comparing each one with the server task that has the same id. A task
     * with a server match edited no later than the stored copy is clean. If it also links a stored
     * report, the pair goes into dependantTaskReportMap and both leave the plain lists. A task
     * with no server match, or whose server copy is newer, is a conflict, and its linked report
     * becomes a report conflict. Example: a stored task edited at t=5 against a server copy at t=3
     * is clean, and at t=2 it is a conflict.
     */
    internal fun findConflicts(
        storedTasks: List<Task>,
        serverTasks: List<Task>,
        storedReports: List<Report>
    ): TaskAndReportConflictResult {
        val taskConflicts = mutableListOf<Task>()
        val taskConflictReport = mutableListOf<Report>()
        val duplicateTaskToDifferentReport = mutableMapOf<Task, Report>()

        storedTasks.forEach { storedTask ->

            // Find Matching Server Task
            val serverTask = serverTasks.find { it.id == storedTask.id }

            // Find Matching Report
            val associatedReport = storedTask.reportId?.let { reportId ->
                storedReports.find { it.id == reportId }
            }

            when {
                // >= makes equal edit times clean, so an unchanged task is not a conflict.
                serverTask != null && storedTask.lastEditedDate >= serverTask.lastEditedDate -> {
                    associatedReport?.let { duplicateTaskToDifferentReport[storedTask] = it }
                }

                else -> { // Else Task is in conflict
                    taskConflicts += storedTask
                    associatedReport?.let { taskConflictReport += it }
                }
            }
        }

        // List minus removes every element equal to one in the other collection, so duplicates of
        // a removed task or report leave too.
        return TaskAndReportConflictResult(
            tasks = (storedTasks - taskConflicts - duplicateTaskToDifferentReport.keys),
            tasksWithConflicts = taskConflicts,
            reports = (storedReports - taskConflictReport - duplicateTaskToDifferentReport.values),
            reportsWithConflicts = taskConflictReport,
            dependantTaskReportMap = duplicateTaskToDifferentReport
        )
    }

    /**
     * Switches to the network dispatcher, and returns the SyncItems produced by
     * forwardStoredItemsBlock.
     */
    private suspend fun forwardStoredItems(
        mission: Mission,
        storedMessages: List<Message>,
        storedTasks: List<Task>,
        storedReports: List<Report>,
        storedReportForms: List<ReportForm>,
    ): List<SyncItem> = withContext(CoroutineDispatchers.NETWORK) {

        // Reports can only be forwarded with the mission's ArcGIS data
        if (storedReports.isNotEmpty()) {
            getArcGISDataOrError(mission.id)
        }

        // Messages first, then tasks and reports with their deconfliction.
        forwardStoredItemsBlock(this, storedMessages, mission, storedTasks, storedReports, storedReportForms)
    }

    /**
     * Counts the messages from the last recorded login for this mission up to now, or from mission
     * creation when no login time is stored. Only the size of the fetched list is used here, for
     * the log line.
     */
    internal suspend fun fetchMissedMessages(mission: Mission) {
        val sessionInfo = sessionInfoRepo.getSessionInfo()
        val lastAuthorizationTime = sessionInfo?.lastLoginTime(mission.id)
        // Example: with no session info, or no time for this mission, the window starts at the
        // mission's createdDate.
        val startTime = lastAuthorizationTime ?: mission.createdDate
        val endTime = Instant.now()

        val numberOfMessages = network.getMessages(mission.id, startTime, endTime, false).size

        val elapsedTimeStringDebug = lastAuthorizationTime?.elapsedTimeStringDebug(endTime)
            ?: mission.createdDate.elapsedTimeStringDebug(endTime)


        Log.d("MissionServer", "Fetched Missed Messages: ($numberOfMessages) • $elapsedTimeStringDebug")

    }

    /**
     * Every 30 seconds it clears stale location tracks from member presence. It loops until its
     * job is cancelled. delay is where the cancellation takes effect, so staleTimesJob.cancel in
     * connectToMissionServer ends the loop.
     */
    private suspend fun monitorPresenceStaleTimes() {


        while (true) {

            delay(30_000L)
            Log.d("MissionServer", "[Processing Stale Times]")
            // Replaces the whole presence set in one atomic update.
            missionMemberPresence.update { reduce(it, Instant.now()) }
        }
    }

    /**
     * Attaches a received track to the member with the same user name. When there is no entry, it
     * adds an AVAILABLE RESPONDER. A track marks a member as responding: MANAGER becomes BOTH and
     * NONE becomes RESPONDER, while RESPONDER and BOTH only take the new track. It works on a
     * copy, so the set passed in is not changed.
     */
    private fun reduce(
        memberPresenceSet: Set<MemberPresence>,
        locationTrack: LocationTrack
    ): Set<MemberPresence> {
        val newMemberPresenceSet = memberPresenceSet.toMutableSet()
        newMemberPresenceSet.firstOrNull { it.memberUserName == locationTrack.memberUsername }
            ?.let { presence ->
                val newPresence = when (presence.memberType) {
                    MemberPresence.MemberType.RESPONDER -> presence.copy(
                        locationTrack = locationTrack
                    )

                    MemberPresence.MemberType.MANAGER -> presence.copy(
                        memberType = MemberPresence.MemberType.BOTH,
                        locationTrack = locationTrack
                    )

                    MemberPresence.MemberType.BOTH -> presence.copy(locationTrack = locationTrack)
                    MemberPresence.MemberType.NONE -> presence.copy(
                        memberType = MemberPresence.MemberType.RESPONDER,
                        locationTrack = locationTrack
                    )
                }
                // Removed and re-added because the entry changed, and the set matches data-class
                // entries by equality.
                newMemberPresenceSet.remove(presence)
                newMemberPresenceSet.add(newPresence)
            } ?: run {
            newMemberPresenceSet.add(
                MemberPresence(
                    memberUserName = locationTrack.memberUsername,
                    memberType = MemberPresence.MemberType.RESPONDER,
                    memberState = MemberPresence.MemberState.AVAILABLE,
                    locationTrack = locationTrack
                )
            )
        }

        return newMemberPresenceSet
    }

    /**
     * Removes stale tracks. A stale RESPONDER loses everything and becomes NONE and DISCONNECTED,
     * BOTH falls back to MANAGER, and MANAGER and NONE only lose the track. Entries with no track
     * or a fresh one are kept unchanged.
     */
    private fun reduce(
        memberPresenceSet: Set<MemberPresence>,
        instant: Instant
    ): Set<MemberPresence> {
        return memberPresenceSet.map {
            it.locationTrack?.let { locationTrack ->

                if (isStale(locationTrack, instant)) {
                    when (it.memberType) {
                        MemberPresence.MemberType.RESPONDER -> it.copy(
                            memberType = MemberPresence.MemberType.NONE,
                            memberState = MemberPresence.MemberState.NONE,
                            memberConnectionType = MemberPresence.MemberConnectionType.DISCONNECTED,
                            locationTrack = null
                        )

                        MemberPresence.MemberType.MANAGER -> it.copy(locationTrack = null)
                        MemberPresence.MemberType.BOTH -> it.copy(
                            memberType = MemberPresence.MemberType.MANAGER,
                            locationTrack = null
                        )

                        MemberPresence.MemberType.NONE -> it.copy(locationTrack = null)
                    }
                } else {
                    it
                }
            } ?: run {
                it
            }
        }.toSet()
    }

    /**
     * Called for each entry every 30 seconds by monitorPresenceStaleTimes, so a track is cleared
     * up to about 30 seconds after it crosses this threshold.
     */
    private fun isStale(track: LocationTrack, instant: Instant): Boolean {
        // Adding Threshold Factor of 5 minutes and 2 seconds
        return track.timestamp.plusMillis(300000).isNowOrBefore(instant.plusSeconds(2))
    }

    /**
     * Replaces the entry for the frame's user with the merged presence from the single-entry
     * reduce below, or adds one when the user has no entry.
     */
    private fun reduce(
        memberPresenceSet: Set<MemberPresence>,
        presence: PresenceData.FeatureData
    ): Set<MemberPresence> {
        val mutableMemberPresenceSet = memberPresenceSet.toMutableSet()

        val currentPresence =
            mutableMemberPresenceSet.firstOrNull { it.memberUserName == presence.memberUserName }
        currentPresence?.let {
            mutableMemberPresenceSet.remove(it)
        }
        mutableMemberPresenceSet.add(
            reduce(
                currentPresence,
                presence
            )
        )

        return mutableMemberPresenceSet
    }

    /**
     * Merges a presence frame into a member's entry. A connected status adds the frame's role, so
     * RESPONDER plus MANAGER gives BOTH. DISCONNECTED removes that role: BOTH falls to the other
     * role and a lone role falls to NONE. UNKNOWN keeps the current type, except that new and NONE
     * entries stay NONE. The connection type is SERVER when connected and NONE when disconnected,
     * and a disconnect clears the track. Example: a BOTH member whose RESPONDER role disconnects
     * becomes MANAGER with no track.
     */
    private fun reduce(
        current: MemberPresence?,
        featureData: PresenceData.FeatureData
    ): MemberPresence {
        // An entry without a type is rebuilt from the frame, just like a new one.
        return if (current == null || current.memberType == null) MemberPresence(
            memberUserName = featureData.memberUserName,
            memberType = when {
                featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                    when (featureData.memberType) {
                        MemberType.RESPONDER -> MemberPresence.MemberType.RESPONDER
                        MemberType.MANAGER -> MemberPresence.MemberType.MANAGER
                        MemberType.UNKNOWN -> MemberPresence.MemberType.NONE
                    }
                }

                else -> {
                    MemberPresence.MemberType.NONE
                }
            },
            memberState = featureData.presenceStatus.toMemberState(),
            memberConnectionType = when {
                featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                    MemberPresence.MemberConnectionType.SERVER
                }

                else -> {
                    MemberPresence.MemberConnectionType.NONE
                }
            }
        )
        else when (current.memberType) {
            MemberPresence.MemberType.RESPONDER -> current.copy(
                memberType = when {
                    featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                        when (featureData.memberType) {
                            MemberType.RESPONDER -> MemberPresence.MemberType.RESPONDER
                            MemberType.MANAGER -> MemberPresence.MemberType.BOTH
                            MemberType.UNKNOWN -> MemberPresence.MemberType.RESPONDER
                        }
                    }

                    else -> {
                        when (featureData.memberType) {
                            MemberType.RESPONDER -> MemberPresence.MemberType.NONE
                            MemberType.MANAGER -> MemberPresence.MemberType.RESPONDER
                            MemberType.UNKNOWN -> MemberPresence.MemberType.RESPONDER
                        }
                    }
                },
                memberState = featureData.presenceStatus.toMemberState(),
                memberConnectionType = when {
                    featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                        MemberPresence.MemberConnectionType.SERVER
                    }

                    else -> {
                        MemberPresence.MemberConnectionType.NONE
                    }
                },
                locationTrack = when {
                    featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                        current.locationTrack
                    }

                    else -> {
                        null
                    }
                }
            )

            MemberPresence.MemberType.MANAGER -> current.copy(
                memberType = when {
                    featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                        when (featureData.memberType) {
                            MemberType.RESPONDER -> MemberPresence.MemberType.BOTH
                            MemberType.MANAGER -> MemberPresence.MemberType.MANAGER
                            MemberType.UNKNOWN -> MemberPresence.MemberType.MANAGER
                        }
                    }

                    else -> {
                        when (featureData.memberType) {
                            MemberType.RESPONDER -> MemberPresence.MemberType.MANAGER
                            MemberType.MANAGER -> MemberPresence.MemberType.NONE
                            MemberType.UNKNOWN -> MemberPresence.MemberType.MANAGER
                        }
                    }
                },
                memberState = featureData.presenceStatus.toMemberState(),
                memberConnectionType = when {
                    featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                        MemberPresence.MemberConnectionType.SERVER
                    }

                    else -> {
                        MemberPresence.MemberConnectionType.NONE
                    }
                },
                locationTrack = when {
                    featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                        current.locationTrack
                    }

                    else -> {
                        null
                    }
                }
            )

            MemberPresence.MemberType.BOTH -> current.copy(
                memberType = when {
                    featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                        when (featureData.memberType) {
                            MemberType.RESPONDER -> MemberPresence.MemberType.BOTH
                            MemberType.MANAGER -> MemberPresence.MemberType.BOTH
                            MemberType.UNKNOWN -> MemberPresence.MemberType.BOTH
                        }
                    }

                    else -> {
                        when (featureData.memberType) {
                            MemberType.RESPONDER -> MemberPresence.MemberType.MANAGER
                            MemberType.MANAGER -> MemberPresence.MemberType.RESPONDER
                            MemberType.UNKNOWN -> MemberPresence.MemberType.BOTH
                        }
                    }
                },
                memberState = featureData.presenceStatus.toMemberState(),
                memberConnectionType = when {
                    featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                        MemberPresence.MemberConnectionType.SERVER
                    }

                    else -> {
                        MemberPresence.MemberConnectionType.NONE
                    }
                },
                locationTrack = when {
                    featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                        current.locationTrack
                    }

                    else -> {
                        null
                    }
                }
            )

            MemberPresence.MemberType.NONE -> current.copy(
                memberType = when {
                    featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                        when (featureData.memberType) {
                            MemberType.RESPONDER -> MemberPresence.MemberType.RESPONDER
                            MemberType.MANAGER -> MemberPresence.MemberType.MANAGER
                            MemberType.UNKNOWN -> MemberPresence.MemberType.NONE
                        }
                    }

                    else -> {
                        when (featureData.memberType) {
                            MemberType.RESPONDER -> MemberPresence.MemberType.NONE
                            MemberType.MANAGER -> MemberPresence.MemberType.NONE
                            MemberType.UNKNOWN -> MemberPresence.MemberType.NONE
                        }
                    }
                },
                memberState = featureData.presenceStatus.toMemberState(),
                memberConnectionType = when {
                    featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                        MemberPresence.MemberConnectionType.SERVER
                    }

                    else -> {
                        MemberPresence.MemberConnectionType.NONE
                    }
                },
                locationTrack = when {
                    featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                        current.locationTrack
                    }

                    else -> {
                        null
                    }
                }
            )
        }
    }

    /**
     * Both sends and incoming frames need this row. When it is missing, sends throw, and incoming
     * frames are dropped by onMessage.
     */
    private fun getArcGISDataOrError(missionId: String): ArcGISData =
        db.missionArcGISDataDao.getById(missionId)
            ?: throw Exception("Could not retrieve ArcGISData for Mission($missionId)")

    /**
     * Guards the send paths, so an item from another mission is refused before anything is sent.
     * While no mission is connected, every item is refused.
     */
    private fun checkMissionIdOrThrowError(missionId: String) {
        if (connectedMission?.id != missionId) {
            throw IllegalArgumentException("Message does not belong to connected mission")
        }
    }

    /**
     * Sends one feature and, when it has local attachments, uploads them, returning both outcomes
     * in an AggregateServerMessageResult. A Message already stored on the server skips the feature
     * send and only uploads its attachments. After an error reply, sourceItem stays as result.
     * Otherwise the echo, parsed for T, replaces it and takes the item's server-side attachments.
     * With no local files the result returns at once.
     */
    private suspend inline fun <reified T : Any> WebSocket.send(sourceItem: T, sourceLayerUrl: String, arcGISData: ArcGISData, serverMessage: ServerMessage, isCreateItem: Boolean, reportForm: ReportForm?): AggregateServerMessageResult<T> {
        val missionId = serverMessage.resourceId

        if (sourceItem is Message && sourceItem.isMessageStoredOnServer) {
            return sendAttachments(sourceItem, missionId, serverMessage, sourceLayerUrl) as AggregateServerMessageResult<T>
        }

        // Throws on a timeout or a refused send. An error reply is returned instead and checked
        // below.
        val featureData = send(serverMessage)
        val localAttachments: Set<Attachment>
        val source: Attachment.Source
        // Branches on the reified T. Message, Task and Report each parse their own reply, and any
        // other type throws before the attachments are checked.
        val feature = when (T::class) {
            Message::class -> {
                sourceItem as Message
                sourceItem.run {
                    val sentSourceItem = if (featureData.hasError()) {
                        sourceItem
                    } else {
                        // The inner subject is Message::class itself, so the Message case parses
                        // the reply as chat data before the server attachments are copied in.
                        when (Message::class) {
                            LocationTrack::class -> {
                                featureData.parseData<LocationTrackData>().run {
                                    toLocationTrack(arcGISData)
                                } as Message
                            }
                            Message::class -> {
                                featureData.parseData<ChatMessageData>().run {
                                    toMessage(arcGISData)
                                }
                            }
                            Task::class -> {
                                featureData.parseData<TaskData>().run {
                                    toTask(arcGISData)
                                } as Message
                            }
                            Report::class -> {
                                reportForm?.run {
                                    featureData.parseData<ReportData>().run {
                                        toReport(arcGISData, reportForm)
                                    } as Message
                                } ?: throw IllegalArgumentException("${Message::class.java.simpleName} requires a reportForm")
                            }
                            else -> throw IllegalArgumentException("${Message::class.java.simpleName} is not a supported feature type")
                        } .run {
                            copy(
                                attachments = sourceItem.attachments.getServerAttachmentsSet()
                            )
                        }
                    }

                    // attachments here belongs to sourceItem, the receiver of run, not to the
                    // parsed copy, so the caller's local files are the ones uploaded.
                    localAttachments = db.getLocalAttachments(attachments)
                    source = sentSourceItem.attachmentSource()
                    sentSourceItem as T
                }
            }
            Task::class -> {
                sourceItem as Task
                sourceItem.run {

                    val sentSourceItem = if (featureData.hasError()) {
                        sourceItem
                    } else {
                        // As in the Message branch, the constant subject makes the Task case parse
                        // the reply as task data.
                        when (Task::class) {
                            LocationTrack::class -> {
                                featureData.parseData<LocationTrackData>().run {
                                    toLocationTrack(arcGISData)
                                } as Task
                            }
                            Message::class -> {
                                featureData.parseData<ChatMessageData>().run {
                                    toMessage(arcGISData)
                                } as Task
                            }
                            Task::class -> {
                                featureData.parseData<TaskData>().run {
                                    toTask(arcGISData)
                                }
                            }
                            Report::class -> {
                                reportForm?.run {
                                    featureData.parseData<ReportData>().run {
                                        toReport(arcGISData, reportForm)
                                    } as Task
                                } ?: throw IllegalArgumentException("${Task::class.java.simpleName} requires a reportForm")
                            }
                            else -> throw IllegalArgumentException("${Task::class.java.simpleName} is not a supported feature type")
                        } .run {
                            copy(
                                attachments = sourceItem.attachments.getServerAttachmentsSet()
                            )
                        }
                    }

                    localAttachments = db.getLocalAttachments(attachments)
                    source = sentSourceItem.attachmentSource()
                    sentSourceItem as T
                }
            }
            Report::class -> {
                sourceItem as Report
                sourceItem.run {

                    val sentSourceItem = if (featureData.hasError()) {
                        sourceItem
                    } else {
                        when (Report::class) {
                            LocationTrack::class -> {
                                featureData.parseData<LocationTrackData>().run {
                                    toLocationTrack(arcGISData)
                                } as Report
                            }
                            Message::class -> {
                                featureData.parseData<ChatMessageData>().run {
                                    toMessage(arcGISData)
                                } as Report
                            }
                            Task::class -> {
                                featureData.parseData<TaskData>().run {
                                    toTask(arcGISData)
                                } as Report
                            }
                            Report::class -> {
                                // A report needs its ReportForm to be built from the reply.
                                // sendReportWithAttachments always passes one, and a null form
                                // throws here.
                                reportForm?.run {
                                    featureData.parseData<ReportData>().run {
                                        toReport(arcGISData, reportForm)
                                    }
                                } ?: throw IllegalArgumentException("${Report::class.java.simpleName} requires a reportForm")
                            }
                            else -> throw IllegalArgumentException("${Report::class.java.simpleName} is not a supported feature type")
                        } .run {
                            copy(
                                attachments = sourceItem.attachments.getServerAttachmentsSet()
                            )
                        }
                    }

                    localAttachments = db.getLocalAttachments(attachments)
                    source = sentSourceItem.attachmentSource()
                    sentSourceItem as T
                }
            }
            else -> throw IllegalArgumentException("${T::class.java.simpleName} is not a supported feature type")
        }

        return if (localAttachments.isEmpty()) {
            AggregateServerMessageResult(
                result = feature,
                dataError = featureData.error
            )
        } else {

            // isCreateItem is true when the item was not yet on the server. If that create failed,
            // there is no server feature to attach files to. The upload is then skipped, and an
            // attachment error is returned together with the data error.
            if (featureData.hasError() && isCreateItem) {
                AggregateServerMessageResult(
                    result = feature,
                    dataError = featureData.error,
                    attachmentError = IllegalStateException("Couldn't create item to add attachments too")
                )
            } else {

                val attachmentFileUploader = fileTransferMediator.attachmentFileUploader
                val localAttachmentFilePaths = localAttachments.map { attachment ->
                    (attachment.source as Attachment.Source.Local).filePath
                }.toSet()

                // Bridges the upload flow back to this suspend function: the files are uploaded,
                // the local attachment rows are swapped for the server ones and an attachment
                // message names them. The continuation is resumed once, after both steps finish.
                suspendCoroutine<AggregateServerMessageResult<Any?>> { continuation ->
                    val scope = createNetworkCoroutineScope()
                    scope.launch {
                        SendAttachmentsLambda(
                            attachmentFileUploader, localAttachmentFilePaths, continuation,
                            this@MissionServer, this@send, localAttachments, missionId, source,
                            feature, serverMessage, sourceLayerUrl, featureData
                        )()
                    }
                } as AggregateServerMessageResult<T>
            }
        }
    }


    /**
     * Reconnect loop: tries connectToMissionServer until one attempt gets through, waiting a
     * little longer after each failed attempt, then resets the counter.
     */
    private suspend fun connectToServerReducerFlow(selfUser: Member, mission: Mission) {
        // Loops until connectToMissionServer returns without throwing. There is no limit on the
        // number of attempts.
        while (true) {
            // Example: the waits are 1 s, 2 s, 3 s and so on up to 7 s, where they stay. The
            // counter is read before it is incremented.
            delay(RECONNECT_DELAY_IN_MS * (reconnectAttempts.coerceAtMost(MAX_RECONNECT_BACKOFF) + 1))
            reconnectAttempts++
            Log.d(TAG, "Reconnect • attempt $reconnectAttempts • ${mission.id}")
            // runCatching also catches a cancellation thrown inside connectToMissionServer. The
            // loop then ends at the following delay, which throws because its job is cancelled.
            val connected = runCatching {
                connectToMissionServer(mission, selfUser)
            }.onFailure {
                it.logError()
            }.isSuccess
            if (connected) break
        }
        // Reset on success, so the next drop starts again with a 1-second wait and
        // attemptReconnect is allowed to start a loop.
        reconnectAttempts = 0
    }

    /**
     * Uses the in-memory mission when the ids match and falls back to the database. With neither,
     * nothing is fetched.
     */
    private suspend fun fetchMessages(missionId: String) {
        (mission?.takeIf { it.id == missionId } ?: db.missionDao.getById(missionId))?.let {
            MissedMessagesFetch(this, it)()
        }
    }

    /**
     * Task and report fetching run through TaskThumbnailSync and ReportThumbnailSync, which
     * receive this instance and the mission.
     */
    private suspend fun fetchTasks(mission: Mission) = TaskThumbnailSync(this, mission)()

    private suspend fun fetchReports(mission: Mission) = ReportThumbnailSync(this, mission)()

    /**
     * Tracks recorded while no server was reachable go up over REST; a failure is only logged.
     */
    private suspend fun forwardNewLocationTracks(mission: Mission, locationTracks: List<LocationTrack>) {
        runCatching {
            // Sent as one batch. Nothing here changes the tracks on failure, so they keep their
            // unsent flag and are picked up again on the next connect.
            network.sendLocationTracks(mission.id, locationTracks)
        }.onFailure {
            it.logError()
        }
    }

    /**
     * Location fixes are observed by the LocationTrackTool that the aggregate server starts with
     * the mission, so there is nothing more to switch on here.
     */
    private fun enableLocationService() {
        Log.d(TAG, "Location sharing enabled")
    }

    /**
     * Sends a chat message through the generic socket send to the communications layer.
     * isCreateItem follows whether the message is already on the server, and
     * convertFeatureToServerMessage picks UPDATE or ADD from the same flag.
     */
    private suspend fun sendMessageWithAttachments(message: Message): AggregateServerMessageResult<Message> {
        checkMissionIdOrThrowError(message.missionId)
        val arcGISData = getArcGISDataOrError(message.missionId)
        Log.d(TAG, "Send • Message • ${message.id} • ${message.senderUserName}")
        // Unlike the task path, a missing socket throws here before the message is converted.
        val webSocket = this.webSocket ?: throw IllegalStateException("WebSocket is null")
        return webSocket.send(
            sourceItem = message,
            sourceLayerUrl = arcGISData.featureLayerInfo.communications.featureServiceUrl,
            arcGISData = arcGISData,
            serverMessage = convertFeatureToServerMessage(message),
            isCreateItem = !message.isMessageStoredOnServer,
            reportForm = null
        )
    }

    /**
     * Resolves the report's form and layer first. An unknown form id, or a form without a report
     * layer, throws IllegalArgumentException before anything is sent.
     */
    private suspend fun sendReportWithAttachments(report: Report): AggregateServerMessageResult<Report> {
        checkMissionIdOrThrowError(report.missionId)
        val arcGISData = getArcGISDataOrError(report.missionId)
        val reportForm = db.reportFormDao.getById(report.reportFormId)
            ?: throw IllegalArgumentException("Unknown report form ${report.reportFormId}")
        Log.d(TAG, "Send • Report • ${report.id} • ${reportForm.title}")
        val webSocket = this.webSocket ?: throw IllegalStateException("WebSocket is null")
        return webSocket.send(
            sourceItem = report,
            sourceLayerUrl = reportLayerUrl(arcGISData, report.reportFormId),
            arcGISData = arcGISData,
            serverMessage = convertFeatureToServerMessage(report),
            isCreateItem = !report.isStoredOnServer,
            reportForm = reportForm
        )
    }

    private fun reportLayerUrl(arcGISData: ArcGISData, reportFormId: String): String =
        arcGISData.featureLayerInfo.getReportLayerInfo(reportFormId)?.featureServiceUrl
            ?: throw IllegalArgumentException("No report layer for form $reportFormId")

    /**
     * Stored messages are sent as UPDATE and new ones as ADD. The layer URL is looked up again
     * from the database.
     */
    private fun convertFeatureToServerMessage(message: Message): ServerMessage =
        message.toServerMessage(
            getArcGISDataOrError(message.missionId).featureLayerInfo.communications.featureServiceUrl,
            if (message.isMessageStoredOnServer) Operation.UPDATE else Operation.ADD
        )

    private fun convertFeatureToServerMessage(task: Task): ServerMessage =
        getArcGISDataOrError(task.missionId).let { arcGISData ->
            task.toServerMessage(
                senderUserName = selfUser!!.userName,
                layerUrl = arcGISData.featureLayerInfo.tasks.featureServiceUrl,
                reportFormLayerUrl = task.reportFormId?.let { arcGISData.featureLayerInfo.getReportLayerInfo(it)?.featureServiceUrl }
            )
        }

    /**
     * Needs selfUser set. Picks UPDATE for a report already stored on the server and ADD
     * otherwise, and throws for an unknown form id.
     */
    private fun convertFeatureToServerMessage(report: Report): ServerMessage =
        report.toServerMessage(
            senderUserName = selfUser!!.userName,
            reportForm = db.reportFormDao.getById(report.reportFormId)
                ?: throw IllegalArgumentException("Unknown report form ${report.reportFormId}"),
            layerUrl = reportLayerUrl(getArcGISDataOrError(report.missionId), report.reportFormId),
            operation = if (report.isStoredOnServer) Operation.UPDATE else Operation.ADD
        )


    /**
     * Sends attachments from original message to server
     */
    private suspend fun WebSocket.sendAttachments (
        originalMessage: Message,
        missionId: String?,
        serverMessage: ServerMessage,
        sourceLayerUrl: String) = suspendCancellableCoroutine<AggregateServerMessageResult<Message>> { outerCoroutine ->
        val localAttachments = db.getLocalAttachments(originalMessage.attachments)
        // Only the message's local attachments are uploaded. The passed serverMessage also stands
        // in for the send reply, because no feature send happens on this path.
        val attachmentSource = originalMessage.attachmentSource()
        val attachmentFileUploader = fileTransferMediator.attachmentFileUploader
        val attachmentsFilePaths = localAttachments.map { attachment -> (attachment.source as Attachment.Source.Local).filePath }.toSet()

        createNetworkCoroutineScope().launch {
            // The message is already on the server: only its local files are uploaded and
            // announced with an attachment message.
            @Suppress("UNCHECKED_CAST")
            SendAttachmentsLambda(
                attachmentFileUploader, attachmentsFilePaths,
                outerCoroutine as Continuation<AggregateServerMessageResult<Any?>>,
                this@MissionServer, this@sendAttachments, localAttachments,
                missionId ?: originalMessage.missionId, attachmentSource, originalMessage,
                serverMessage, sourceLayerUrl, serverMessage
            )()
        } //launch
    } //sendAttachments

    /**
     * Helper function to decide whether the new Task should be saved or not based on its status.
     */
    private fun Task.shouldSaveTask(): Boolean {
        // The when covers every Task.Status without an else branch, so a new status must be sorted
        // into one of the groups before this compiles.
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
     * Output of findConflicts: tasks and reports with no conflict, the conflicting ones, and clean
     * tasks paired with their linked stored report.
     */
    internal data class TaskAndReportConflictResult(
        val tasks: List<Task>,
        val tasksWithConflicts: List<Task>,
        val reports: List<Report>,
        val reportsWithConflicts: List<Report>,
        val dependantTaskReportMap: Map<Task, Report>
    ) //TaskAndReportConflictResult

    /**
     * Outcome of one send with attachments. result is the echoed item, or the original after an
     * error reply. dataError holds the reply's error and attachmentError the upload's. The send
     * methods treat a non-empty uploadedAttachments as files that reached the server, and in that
     * case keep a failed item locally.
     */
    class AggregateServerMessageResult<out T> (
        val result: T,
        val uploadedAttachments: Set<Attachment>? = null,
        val dataError: Throwable? = null,
        val attachmentError: Throwable? = null
    ) //AggregateServerMessageResult
}

/**
 * Names this instance in log lines: class name and identity hash.
 */
private fun Any.getScopeId(): String = "${this::class.getFullName()}@${System.identityHashCode(this)}"
