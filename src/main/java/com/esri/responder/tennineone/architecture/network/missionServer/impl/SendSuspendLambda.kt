package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.network.arcgis.serverMessageGson
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessage

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.WebSocket

/**
 * Body of `send`: parks the caller under the message id until the server answers,
 * then writes the message to the socket.
 */
internal class SendSuspendLambda(
    private val server: MissionServer,
    private val socket: WebSocket,
    private val message: ServerMessage,
) {
    /**
     * Suspends until some handler resumes the continuation stored under this message id and
     * returns the ServerMessage passed to that resume.
     */
    suspend operator fun invoke(): ServerMessage =
        suspendCancellableCoroutine { continuation ->
            server.webSocketContinuationMap[message.id] = continuation
            // The continuation is registered before sending, so a reply that arrives at once still
            // finds it.
            val serverMessageJson: String = serverMessageGson.toJson(message)
            socket.send(serverMessageJson)
        }
}
