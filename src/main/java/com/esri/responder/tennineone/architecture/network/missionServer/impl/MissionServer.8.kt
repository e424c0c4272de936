package com.esri.responder.tennineone.architecture.network.missionServer.impl

import android.util.Log
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.entity.common.MissionUnavailableException
import com.esri.responder.tennineone.architecture.database.entity.common.SyncState
import com.esri.responder.tennineone.architecture.database.entity.common.enums.ConnectionState
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.network.arcgis.SyncedPortal
import com.esri.responder.tennineone.architecture.network.arcgis.createSubscriptionMessage
import com.esri.responder.tennineone.architecture.network.arcgis.toJson
import com.esri.responder.tennineone.architecture.network.missionServer.MissionServerMediator
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.SubscriptionData
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.architecture.network.retrofit.ServiceGenerator
import com.esri.responder.tennineone.architecture.network.retrofit.dataModel.ServerListInfo
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.util.elapsedTimeStringDebug
import com.esri.responder.tennineone.common.util.getFederatedToken
import com.esri.responder.tennineone.common.util.getServerListInfo
import com.esri.responder.tennineone.common.util.logError
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Connects a mission to its mission server over a web socket, then syncs pending local data and
 * subscribes to all event types.
 */
class MissionServer(
    private val network: ResponderNetworkMediator,
    private val db: ResponderDatabaseMediator
) : WebSocketListener(), MissionServerMediator {

    /**
     * Owns every background job launched while connecting.
     */
    val parentJob = ParentJob()

    private var webSocket: WebSocket? = null
    private var mission: Mission? = null
    private var selfUser: Member? = null

    /**
     * Starts DISCONNECTED and becomes CONNECTED once the socket is created, before pending data is
     * synced and before the subscription is sent.
     */
    override val serverConnectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    override val presenceState = MutableStateFlow(MemberPresence())
    override val serverSyncProgress = MutableStateFlow<SyncState>(SyncState.Idle)

    internal suspend fun connectToMissionServer(mission: Mission, selfUser: Member) {
        // Keep the current mission and user
        this.mission = mission
        this.selfUser = selfUser
        // Progress resets to Idle on every connect, before any network call can throw.
        serverSyncProgress.emit(SyncState.Idle)

        // Fetch the mission
        val fetchedMission = network.getMission(mission.id)
            ?: throw MissionUnavailableException("User not member of mission")

        // Fetch members; a failure is only logged
        runCatching {
            // The result is not used here. A failure is logged and the connection continues.
            network.getMissionMembers(mission.id)
        }.onFailure {
            logError(it)
        }

        // Get web socket connection info
        val servers = getServerListInfo()
        // Throws NullPointerException if the server list has no mission server entry. The same
        // applies to the hosting server lookup below.
        val server = servers.servers.firstOrNull {
            it.serverFunction == ServerListInfo.ServerFunction.MISSION_SERVER.value
        }!!
        // The token comes from the hosting server, with the mission server as its client.
        val tokenInfo = getFederatedToken(
            server = servers.servers.firstOrNull {
                it.serverRole == ServerListInfo.ServerRole.HOSTING_SERVER.value
            }!!,
            client = server
        )
        // expires is in epoch milliseconds. It is also passed on as the socket's token expiry.
        val tokenExpirationDate = Instant.ofEpochMilli(tokenInfo.expires)
        Log.d(TAG, "Token Expires -> ${tokenExpirationDate.elapsedTimeStringDebug()}")
        val missionServer = ServiceGenerator.createMissionService(
            apiUrl = "${server.safeUrl}/",
            agsPortalCredential = SyncedPortal.credential
        )
        val connectionInfo = missionServer.getConnectionInfo(
            missionId = mission.id,
            token = tokenInfo.token
        )
        // A blank token or message URL aborts before any socket is opened, so webSocket is set
        // only with usable connection info.
        if (connectionInfo.token.isBlank() || connectionInfo.getMessageUrl().isBlank()) {
            throw MissionUnavailableException("Server returned blank connection info")
        }
        // This object is the socket's listener, so socket events come back to this class.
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
            connectionType = MemberPresence.MemberConnectionType.SERVER,
            timestamp = Instant.now(),
            location = null,
            isSelfUser = true
        )
        presenceState.emit(presence)
        Log.d(TAG, "Presence • Self User -> ${presence.memberUserName} • ${presence.memberType.name} • ${presence.memberState.name}")

        // Update state
        serverConnectionState.emit(ConnectionState.CONNECTED)

        // Watch the connection state of this mission
        parentJob.scope(CoroutineDispatchers.NETWORK).launch {
            // A StateFlow never completes, so this collector lives until parentJob is cancelled.
            // Each connect call adds one more.
            serverConnectionState.collectLatest { state ->
                Log.d(TAG, "Connection • ${mission.id} -> ${state.name}")
            }
        }

        // Collect data not yet stored on the server
        val pendingLocationTracks = db.locationTrackDao.getAllByMissionId(mission.id).filter { !it.isStoredOnServer }
        // Only items not yet stored on the server are kept.
        val pendingMessages = db.messageDao.getAllByMissionId(mission.id).filter { !it.isMessageStoredOnServer }
        val pendingTasks  = db.taskDao.getAllByMissionId(mission.id).filter { !it.isStoredOnServer }
        val pendingReports  = db.reportDao.getAllByMissionId(mission.id).filter { !it.isStoredOnServer }

        // Forward Location Tracks to server, if any
        if (pendingLocationTracks.isNotEmpty()) {
            // Tracks are forwarded in the background whether or not other items are pending.
            parentJob.scope(CoroutineDispatchers.NETWORK).launch {
                forwardNewLocationTracks(mission, pendingLocationTracks)
            }
        }

        // Get remote data when nothing is pending
        val mergeState = pendingMessages + pendingTasks + pendingReports
        // Remote messages, tasks and reports are fetched only when none are pending. Otherwise the
        // stored items are forwarded instead. Pending location tracks do not count here.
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
                val reportForms = db.reportFormDao.getAllByMissionId(mission.id)
                serverSyncProgress.emit(SyncState.Synchronizing)
                Log.d(TAG, "Sync Mission data... Messages(${pendingMessages.size}) Tasks(${pendingTasks.size}) Reports(${pendingReports.size}")
                val syncItems = forwardStoredItems(mission, pendingMessages, pendingTasks, pendingReports, reportForms)
                val result = syncItems.joinToString("\n") { it.toString() }
                Log.d(TAG, "Sync Mission data complete!\n$result")
                serverSyncProgress.emit(SyncState.SyncComplete(syncItems))
            }.onFailure {
                logError(it)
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

        // The location service is started on the main dispatcher. It is launched so connect
        // returns without waiting for it.
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch {
            // Enable location sharing
            withContext(CoroutineDispatchers.MAIN) {
                enableLocationService()
            }
        }
    }

    companion object {
        private const val TAG = "MissionServer"
    }

}
