package com.esri.responder.tennineone.architecture.network.missionServer.impl

import android.util.Log
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.common.SyncState
import com.esri.responder.tennineone.architecture.database.entity.common.enums.ConnectionState
import com.esri.responder.tennineone.architecture.database.entity.common.enums.PresenceStatus
import com.esri.responder.tennineone.architecture.database.entity.mission.LocationTrack
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.network.arcgis.PortalNetworkMediator
import com.esri.responder.tennineone.architecture.network.arcgis.createPresenceStatusMessage
import com.esri.responder.tennineone.architecture.network.arcgis.serverMessageGson
import com.esri.responder.tennineone.architecture.network.arcgis.toMemberPresence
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
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.esri.responder.tennineone.common.util.selfMember
import java.time.Instant
import kotlin.coroutines.Continuation
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.koin.ext.getScopeId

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
         * 30_000 ms, that is 30 seconds.
         */
        private const val WEBSOCKET_MESSAGE_TIMEOUT_IN_MS = 30_000L
    }

    private val parentJob = ParentJob()
    private var webSocket: WebSocket? = null
    private var mission: Mission? = null
    private var selfUser: Member? = null
    private var previousConnectivityState: Boolean? = null
    private var reconnectAttempts = 0
    private var reconnectConnectivityJob: Job? = null
    private var reconnectTimerJob: Job? = null

    override val serverConnectionState = MutableStateFlow(ConnectionState.DISCONNECTED)

    /**
     * Starts with no member and a disconnected state; disconnect() returns to this shape but keeps
     * the last user name.
     */
    override val presenceState = MutableStateFlow(
        MemberPresence(
            MemberPresence.MemberState.NONE,
            null,
            MemberPresence.MemberType.NONE,
            null,
            MemberPresence.MemberConnectionType.DISCONNECTED,
            null,
            null
        )
    )

    override val serverSyncProgress = MutableStateFlow<SyncState>(SyncState.Idle)

    override val missionMemberPresence = MutableStateFlow<Set<MemberPresence>>(setOf())

    /**
     * No replay and no buffer, so values emitted while nothing collects are dropped, and emit
     * suspends until every current collector has taken the value.
     */
    override val receivedLocationTracks = MutableSharedFlow<LocationTrack>()

    override val receivedMessages = MutableSharedFlow<Message>()

    override val receivedTasks = MutableSharedFlow<Task>()

    override val receivedReports = MutableSharedFlow<Report>()

    override val receivedUpdates = MutableSharedFlow<MissionUpdate>()

    // Continuations waiting for a server message, by key.
    private val webSocketContinuationMap = mutableMapOf<String, Continuation<ServerMessage>>()

    /**
     * Close status codes sent in the WebSocket close frame; 1000 is the standard normal closure.
     */
    private enum class ClosingStatus(val code: Int) {
        NORMAL(1000),
        FAILURE(1003)
    }

    override fun connect(mission: Mission) {
        // A pending reconnect is cancelled first, so it cannot open a second socket alongside the
        // one this call starts.
        cancelReconnect()
        // Any existing socket is closed and its disconnection time recorded before the new mission
        // replaces it.
        if (webSocket != null) disconnect()

        // The self member is resolved on the calling thread, before the network coroutine starts.
        val self = selfMember(sessionInfoRepo)

        parentJob.scope(CoroutineDispatchers.NETWORK).launch {
            connectMission(mission, self)
        }
    }

    override fun disconnect() {
        // Captured once, so the emitted presence and the stored session info carry the same
        // instant.
        val userDisconnectionTime = Instant.now()
        // Running work under this job is cancelled before the state flows report the disconnect.
        parentJob.cancel()
        serverConnectionState.emitWithContext(ConnectionState.DISCONNECTED, CoroutineDispatchers.NETWORK)
        presenceState.emitWithContext(
            MemberPresence(
                MemberPresence.MemberState.NONE,
                presenceState.value.memberUserName,
                MemberPresence.MemberType.NONE,
                null,
                MemberPresence.MemberConnectionType.DISCONNECTED,
                userDisconnectionTime,
                null
            ),
            CoroutineDispatchers.NETWORK
        )
        // The reason string is empty; only the status code is sent.
        webSocket?.close(ClosingStatus.NORMAL.code, "")
        webSocket = null

        // When disconnecting store the presence disconnection time
        this.mission?.let { mission ->
            sessionInfoRepo.getSessionInfo()?.reduceLastLoginTime(mission.id, userDisconnectionTime)
                ?.also { sessionInfo -> sessionInfoRepo.update(sessionInfo) }
        }

        // Cleared only after the session update above, which reads this.mission.
        this.mission = null
    }

    override fun getConnectedMission(): Mission? = mission

    override suspend fun sendMemberPresence(presence: MemberPresence): MemberPresence {
        Log.d(TAG, "[${getScopeId()}] Send Member Presence mission id == ${getConnectedMission()?.id ?: "no mission id!"} ")
        // Throws when no mission is connected, before any network work.
        val connectedMissionId = getConnectedMission()?.id ?: throw Exception("No Mission Id!")
        return getArcGISDataOrError(connectedMissionId).let { missionData ->
            Log.d(TAG, "Send • MemberPresence • ${presence.memberState.name}")
            // The socket reference is read once, so the whole send uses the same instance even if
            // the field changes meanwhile.
            val websocket = this.webSocket
            val presenceUpdateMessageData = createPresenceStatusMessage(
                missionId = missionData.missionId,
                userName = selfUser!!.userName,
                presenceStatus = when (presence.memberState) {
                    MemberPresence.MemberState.AVAILABLE -> PresenceStatus.AVAILABLE
                    MemberPresence.MemberState.AWAY -> PresenceStatus.AWAY
                    // NONE cannot be sent, so the call throws before anything goes out.
                    MemberPresence.MemberState.NONE -> throw UnsupportedOperationException("MemberState.NONE not supported")
                },
                presenceServiceUrl = missionData.featureLayerInfo.presence.featureServiceUrl
            )
            val presenceUpdateResponseMessage = send(websocket, presenceUpdateMessageData)
            // A server error is rethrown, and then presenceState keeps its previous value.
            presenceUpdateResponseMessage.error?.let {
                throw it
            } ?: run {
                // Every branch parses by the reported type, but the result must be PresenceData.
                // Any other reply type makes the cast fail, and the call throws.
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
                // Only the server's parsed reply updates the self presence, not the requested
                // presence.
                presenceState.emit(selfMemberPresenceData)
            }

            // Returns the caller's presence marked as sent, not the server's reply. That reply is
            // published through presenceState instead.
            presence.copy(sent = true)
        }
    }

}
