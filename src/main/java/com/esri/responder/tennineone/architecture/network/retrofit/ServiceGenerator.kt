package com.esri.responder.tennineone.architecture.network.retrofit

import com.esri.arcgisruntime.security.Credential
import com.esri.responder.tennineone.architecture.network.retrofit.dataModel.ConnectionInfo
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the mission server's REST service and its WebSocket.
 */
object ServiceGenerator {

    private val client = OkHttpClient()

    /**
     * @param apiUrl the mission server's URL, ending in '/'.
     * @param agsPortalCredential the signed-in portal credential; the calls themselves carry the
     * federated token.
     */
    fun createMissionService(apiUrl: String, agsPortalCredential: Credential): MissionService =
        Retrofit.Builder()
            .baseUrl(apiUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(MissionService::class.java)

    /**
     * Opens the mission's WebSocket at the connection's message URL, with its token as the `token`
     * query parameter.
     */
    fun createWebSocket(
        connectionInfo: ConnectionInfo,
        missionWebSocketListener: WebSocketListener,
        tokenExpirationTimeMs: Long
    ): WebSocket {
        val url = connectionInfo.getMessageUrl()
            .replaceFirst("ws://", "http://").replaceFirst("wss://", "https://")
            .toHttpUrl().newBuilder()
            .addQueryParameter("token", connectionInfo.token)
            .build()
        return client.newWebSocket(Request.Builder().url(url).build(), missionWebSocketListener)
    }
}
