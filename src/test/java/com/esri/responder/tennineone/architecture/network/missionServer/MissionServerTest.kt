/*
 * Signs in through Koin and loads the "Flood" mission, then resolves the MissionServer bound under
 * the "MissionServer" qualifier and connects it directly, with no service involved. Each test
 * records every serverConnectionState value on an IO coroutine. It then calls the client's socket
 * listener methods by hand, with a token-expiry frame or a refused handshake, passing a
 * SecondClient socket as the argument. The test then waits until the client is CONNECTED again.
 * Teardown disconnects and stops the server.
 */
package com.esri.responder.tennineone.architecture.network.missionServer

import android.app.Activity
import android.os.Looper
import com.esri.responder.tennineone.architecture.database.entity.common.enums.ConnectionState
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.arcgis.OAuthManger
import com.esri.responder.tennineone.architecture.network.missionServer.impl.MissionServer
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.runBlocking
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.qualifier.named
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * The mission server client against the server replacement: the app (signed in as alovelace)
 * connects the sample mission through the MissionServer its Koin module builds and reconnects when
 * the connection drops. (The exchange of chat, presence and tracks is AggregateServerTest's, through
 * the background service and this same client.)
 */
@RunWith(RobolectricTestRunner::class)
class MissionServerTest {

    private lateinit var server: StubServer
    private lateinit var mission: Mission

    private val koin get() = KoinInjector.koin()

    @Before
    fun setUp() {
        server = StubServer().start()
        KoinInjector.setKoinActivityContext(Robolectric.buildActivity(Activity::class.java).setup().get())
        val signedIn = CompletableFuture<Unit>()
        runBlocking(Dispatchers.IO) {
            koin.get<OAuthManger>().loadPortal(server.portalUrl, { signedIn.complete(Unit) }, { signedIn.completeExceptionally(it) })
        }
        signedIn.get(30, TimeUnit.SECONDS)
        mission = runBlocking(Dispatchers.IO) {
            val network = koin.get<ResponderNetworkMediator>()
            network.getMissions().single { it.title == "Flood" }.also { network.getMission(it.id) }
        }
    }

    @After
    fun tearDown() {
        // runCatching lets teardown reach server.stop if disconnect throws. The pump gives the
        // disconnect's main-thread work time to run.
        runCatching { missionServer.disconnect() }
        pump(200)
        server.stop()
    }

    /**
     * Runs what the app's main thread would (main-dispatcher work) until [done] holds.
     */
    private fun eventually(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            pump(20)
        }
    }

    /**
     * Only the main looper is pumped, because this client runs without the background service.
     */
    private fun pump(ms: Long) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(ms)
    }

    /**
     * Resolved from Koin on every access. The cast fails if the qualifier is bound to another
     * implementation, and it is needed to reach onMessage, onFailure and connectedMission.
     */
    private val missionServer get() = koin.get<MissionServerMediator>(named("MissionServer")) as MissionServer

    private fun connect(): MissionServer {
        val missionServer = missionServer
        missionServer.connect(mission)
        // Connecting waits up to 30 seconds, longer than the default.
        eventually(30_000) { missionServer.serverConnectionState.value == ConnectionState.CONNECTED }
        return missionServer
    }

    @Test
    fun aServerForcedReconnectConnectsAgain() {
        val missionServer = connect()
        val states = CopyOnWriteArrayList<ConnectionState>()
        val watcher = GlobalScope.async(Dispatchers.IO) {
            missionServer.serverConnectionState.collect { states.add(it) }
        }
        // Waits for the first recorded state, so later counts include the state from before the
        // disconnect.
        eventually { states.isNotEmpty() }
        // The frame the server sends when the connection's token runs out, as the socket hands it on.
        missionServer.onMessage(
            SecondClient(server, mission.id).socket,
            """{"uid":"x","resourceId":"${mission.id}","type":"server","when":0,"from":"server","to":"alovelace",""" +
                """"data":{"code":4555,"message":"Token expired","details":[],"expires":0}}"""
        )
        // At least two CONNECTED entries are needed: the one recorded at the start and one after
        // the reconnect.
        eventually { states.count { it == ConnectionState.CONNECTED } >= 2 }
        watcher.cancel()
        assertEquals(ConnectionState.CONNECTED, missionServer.serverConnectionState.value)
        // After reconnecting, the client still holds the same mission.
        assertEquals(mission.id, missionServer.connectedMission?.id)
    }

    @Test
    fun aRefusedHandshakeStillReconnects() {
        val missionServer = connect()
        val states = CopyOnWriteArrayList<ConnectionState>()
        val watcher = GlobalScope.async(Dispatchers.IO) {
            missionServer.serverConnectionState.collect { states.add(it) }
        }
        eventually { states.isNotEmpty() }
        // An HTTP status is no WebSocket close code: closing with it must not stop the reconnect.
        val refused = Response.Builder()
            .request(Request.Builder().url(server.url).build())
            .protocol(Protocol.HTTP_1_1).code(401).message("Unauthorized").build()
        missionServer.onFailure(SecondClient(server, mission.id).socket, java.net.ProtocolException("Expected HTTP 101"), refused)
        // The client must have passed through DISCONNECTED and be CONNECTED now, so staying
        // connected throughout does not count.
        eventually { states.contains(ConnectionState.DISCONNECTED) && missionServer.serverConnectionState.value == ConnectionState.CONNECTED }
        // Cancelling the watcher ends its collection, which would otherwise keep running after the
        // test.
        watcher.cancel()
    }
}
