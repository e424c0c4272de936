package com.esri.responder.tennineone.architecture.network.missionServer.impl

import android.util.Log
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.common.enums.ConnectionState
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.network.missionServer.MissionServerMediator
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessage
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.esri.responder.tennineone.common.system.SystemUtils
import java.time.Instant
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.withTimeout
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.koin.ext.getScopeId

// Manages the mission server's WebSocket connection: sends requests awaiting a reply with a timeout,
// handles incoming and failed socket events, and reconnects or resets state when the connection drops.
class MissionServer(
    private val sessionInfoRepo: ResponderSessionInfoRepository,
) : MissionServerMediator, WebSocketListener()
{
    private var mission: Mission? = null
    private var selfUser: Member? = null
    private var webSocket: WebSocket? = null

    // Pending requests waiting for a reply, keyed by message id
    private val webSocketContinuationMap = mutableMapOf<String, Continuation<ServerMessage>>()

    private enum class ClosingStatus(val code: Int) {
        NORMAL(1000),
        FAILURE(1003)
    }

    ///////////////////////////////////////////////////////////////////////////
    //  WEBSOCKET
    ///////////////////////////////////////////////////////////////////////////

    suspend fun WebSocket?.send(message: ServerMessage): ServerMessage {
        return this?.let { socket ->
            return withTimeout(30000L) {
                suspendCoroutine<ServerMessage> { cont ->
                    if (!socket.send(message.serialize())) {
                        cont.resumeWithException(Exception("Unable to send Message"))
                    } else {
                        // The continuation is stored only after the frame is queued, so a rejected
                        // send fails at once and leaves no entry behind. The reply's matching id
                        // resumes it in onMessage.
                        webSocketContinuationMap[message.id] = cont
                    }
                }
            }
        } ?: throw IllegalStateException("WebSocket is null")
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        Log.d(TAG, "Socket Opened")
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        try {
            val serverMessage = SystemUtils.gson.fromJson(text, ServerMessage::class.java)
            // The entry is removed before resuming, so a second message with the same id goes to
            // processMessage instead of a used continuation.
            val continuation = webSocketContinuationMap[serverMessage.id]
            webSocketContinuationMap.remove(serverMessage.id)
            if (continuation != null) {
                continuation.resumeWith(Result.success(serverMessage))
            } else {
                processMessage(serverMessage, text)
            }
        } catch (e: Exception) {
            // A parse failure is logged and dropped. Any request waiting on that reply then ends
            // only through the 30-second timeout.
            Log.e(TAG, "onMessage: Unable to parse message \n\n$text\n\n$e")
        }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        onMessage(webSocket, bytes.toString())
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        Log.d(TAG, "onClosing: Socket Closed:\n    $reason")
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        Log.d(TAG, "[${getScopeId()}] Websocket on Failure closed ")
        Log.e(TAG, "onFailure $t")

        // Without an HTTP response, the close code falls back to FAILURE (1003).
        val status = response?.code ?: ClosingStatus.FAILURE.code
        val reason = response?.message ?: "Unknown Failure"

        webSocket.close(status, reason)
        // Clearing the socket makes later sends throw IllegalStateException until a new socket is
        // assigned.
        this.webSocket = null

        // A local copy lets the null check smart-cast the mutable property.
        val mission = mission

        if (mission != null) {
            val sessionInfo = sessionInfoRepo.getSessionInfo()
            if (sessionInfo != null) {
                sessionInfoRepo.update(sessionInfo.reduceLastLoginTime(mission.id, Instant.now()))
            }
        }

        // Only a drop from a live connection triggers a reconnect. Any other failure forgets the
        // mission and user, so nothing retries against them.
        if (serverConnectionState.value == ConnectionState.CONNECTED) {
            presenceState.emitWithContext(
                presenceState.value.copy(
                    state = MemberPresence.MemberState.NONE,
                    presence = MemberPresence.MemberConnectionType.DISCONNECTED
                ),
                CoroutineDispatchers.NETWORK
            )
            serverConnectionState.emitWithContext(ConnectionState.DISCONNECTED, CoroutineDispatchers.NETWORK)
            attemptReconnect(this.mission!!, selfUser!!)
        } else {
            this.mission = null
            this.selfUser = null
        }
    }

    companion object {
        private const val TAG = "MissionServer"
    }
}
