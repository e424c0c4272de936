/*
 * Connects a second mission participant to the stub server the way the app does. It fetches a
 * portal token over plain HTTP and uses it to ask the mission service for connection info. It then
 * opens a web socket and subscribes to every subscription type. Each text frame received is parsed
 * to JSON and appended to one shared queue, which both the constructor's handshake check and next
 * drain. Construction blocks until the server confirms the subscription, so a test can start
 * acting in the app as soon as the object exists.
 */
package com.esri.responder.tennineone.architecture.network.missionServer

import com.esri.responder.tennineone.architecture.network.arcgis.SyncedPortal
import com.esri.responder.tennineone.architecture.network.arcgis.createSubscriptionMessage
import com.esri.responder.tennineone.architecture.network.arcgis.toJson
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.SubscriptionData
import com.esri.responder.tennineone.architecture.network.retrofit.ServiceGenerator
import com.esri.responder.tennineone.architecture.network.retrofit.dataModel.ConnectionInfo
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import stubserver.StubServer

/** alee's own connection to the mission, made with the app's mission service and socket. */
class SecondClient(server: StubServer, missionId: String) {
    /**
     * OkHttp's listener thread adds frames here while the test thread waits on them; the blocking
     * queue lets poll sleep until a frame arrives or its timeout passes.
     */
    val frames = LinkedBlockingQueue<JSONObject>()
    val socket: WebSocket

    init {
        val token = JSONObject(
            URL("${server.portalUrl}/sharing/rest/generateToken?f=json&username=alee&password=responder2&expiration=60").readText()
        )
        // runBlocking on the IO dispatcher turns the suspend call into a plain blocking one, so
        // the constructor can use its result directly.
        val connection: ConnectionInfo = runBlocking(Dispatchers.IO) {
            ServiceGenerator.createMissionService("${server.url}/mission/", SyncedPortal.credential)
                .getConnectionInfo(missionId, token.getString("token"))
        }
        // The token's expires value is handed to the socket along with the connection info.
        socket = ServiceGenerator.createWebSocket(connection, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                frames.add(JSONObject(text))
            }
        }, token.getLong("expires"))
        // Subscribes to all values of Subscription. The first frame back must have type
        // subscription within 20 seconds; otherwise poll gives null, the safe call yields null and
        // the assertion fails.
        socket.send(createSubscriptionMessage(missionId, "alee", SubscriptionData.Subscription.values().toSet()).toJson())
        // what the app sends from here on reaches alee
        assertEquals("subscription", frames.poll(20, TimeUnit.SECONDS)?.getString("type"))
    }

    /**
     * Waits up to 20 seconds in total for a frame of the given type whose from field is not this
     * client's own user. Each non-matching frame is removed from the queue and not put back, so a
     * later call cannot see it. Polling in 100 ms slices lets the deadline be checked even when no
     * frames arrive. Throws AssertionError when time runs out.
     */
    fun next(type: String): JSONObject {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            val frame = frames.poll(100, TimeUnit.MILLISECONDS) ?: continue
            if (frame.getString("type") == type && frame.getString("from") != "alee") return frame
        }
        throw AssertionError("no $type frame")
    }
}
