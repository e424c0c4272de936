package com.esri.responder.tennineone.architecture.network.missionServer

import android.app.Activity
import android.os.Looper
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.esri.responder.tennineone.architecture.database.entity.common.enums.ConnectionState
import com.esri.responder.tennineone.architecture.database.entity.common.enums.MemberType
import com.esri.responder.tennineone.architecture.database.entity.common.enums.PresenceStatus
import com.esri.responder.tennineone.architecture.database.entity.mission.LocationTrack
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.arcgis.OAuthManger
import com.esri.responder.tennineone.architecture.network.arcgis.SyncedPortal
import com.esri.responder.tennineone.architecture.network.arcgis.createPresenceStatusMessage
import com.esri.responder.tennineone.architecture.network.arcgis.createSubscriptionMessage
import com.esri.responder.tennineone.architecture.network.arcgis.toJson
import com.esri.responder.tennineone.architecture.network.arcgis.toServerMessage
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.Operation
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.SubscriptionData
import com.esri.responder.tennineone.architecture.network.missionServer.impl.MissionServer
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.architecture.network.retrofit.ServiceGenerator
import com.esri.responder.tennineone.architecture.network.retrofit.dataModel.ConnectionInfo
import java.net.URL
import java.time.Instant
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.runBlocking
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
 * connects the sample mission through the MissionServer its Koin module builds; a second client
 * (alee) talks to the same mission over its own WebSocket.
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

    private fun pump(ms: Long) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(ms)
    }

    private fun <T> onMain(block: suspend () -> T): T {
        val result = GlobalScope.async(Dispatchers.IO) { block() }
        eventually { result.isCompleted }
        return runBlocking { result.await() }
    }

    private val missionServer get() = koin.get<MissionServerMediator>(named("MissionServer")) as MissionServer

    private fun connect(): MissionServer {
        val missionServer = missionServer
        missionServer.connect(mission)
        eventually(30_000) { missionServer.serverConnectionState.value == ConnectionState.CONNECTED }
        return missionServer
    }

    @Test
    fun openingAMissionConnectsAndExchangesChatPresenceAndTracks() {
        val missionServer = connect()
        val db = koin.get<ResponderDatabaseMediator>()
        val arcGISData = db.missionArcGISDataDao.getById(mission.id)!!
        val alee = SecondClient(server, mission.id)

        // The app's chat message reaches alee.
        val now = Instant.now()
        val outgoing = Message(
            id = "local-1", missionId = mission.id, messageId = "m-1", senderMemberType = MemberType.RESPONDER,
            messageType = Message.MessageType.CHAT, senderUserName = "alovelace",
            messageUserNames = setOf("alovelace", "alee"), messageTeamInfo = emptySet(), timeStamp = now,
            chatText = "Bridge is closed", chatConversationKey = "alee,alovelace", geomessageTitle = null,
            geomessageComments = null, geomessageSketchJson = null, geomessageType = null, geomessageColor = null,
            staleTime = now.plusSeconds(3600), creatorUsername = "alovelace", createdDate = now,
            lastEditedUserName = "alovelace", lastEditedDate = now, location = null, attachments = emptySet(),
            isMessageStoredOnServer = false
        )
        val sent = onMain { missionServer.sendMessage(outgoing) }
        assertTrue(sent.isMessageStoredOnServer)
        assertTrue(alee.next("chat").toString().contains("Bridge is closed"))

        // alee's chat message lands in the app's database.
        val reply = outgoing.copy(
            id = "alee-1", senderUserName = "alee", creatorUsername = "alee", chatText = "On my way"
        ).toServerMessage(arcGISData.featureLayerInfo.communications.featureServiceUrl, Operation.ADD)
        alee.socket.send(reply.toJson())
        eventually { db.messageDao.getAllByMissionId(mission.id).any { it.chatText == "On my way" } }

        // alee's presence and location track show in the member presence list.
        alee.socket.send(
            createPresenceStatusMessage(mission.id, "alee", PresenceStatus.AVAILABLE, arcGISData.featureLayerInfo.presence.featureServiceUrl).toJson()
        )
        eventually {
            missionServer.missionMemberPresence.value.any {
                it.memberUserName == "alee" && it.memberState == MemberPresence.MemberState.AVAILABLE &&
                    it.memberConnectionType == MemberPresence.MemberConnectionType.SERVER
            }
        }
        val track = LocationTrack(
            "alee-track", mission.id, "alee", MemberType.RESPONDER, Instant.now(), Instant.now().plusSeconds(300),
            Location(-122.4, 37.8),
            0.0, 0.0, 5.0, 5.0, 80
        )
        alee.socket.send(track.toServerMessage(arcGISData.featureLayerInfo.tracks.featureServiceUrl).toJson())
        eventually {
            missionServer.missionMemberPresence.value.any { it.memberUserName == "alee" && it.locationTrack != null }
        }
        alee.socket.close(1000, null)
    }

    @Test
    fun aServerForcedReconnectConnectsAgain() {
        val missionServer = connect()
        val states = CopyOnWriteArrayList<ConnectionState>()
        val watcher = GlobalScope.async(Dispatchers.IO) {
            missionServer.serverConnectionState.collect { states.add(it) }
        }
        eventually { states.isNotEmpty() }
        // The frame the server sends when the connection's token runs out, as the socket hands it on.
        missionServer.onMessage(
            SecondClient(server, mission.id).socket,
            """{"uid":"x","resourceId":"${mission.id}","type":"server","when":0,"from":"server","to":"alovelace",""" +
                """"data":{"code":4555,"message":"Token expired","details":[],"expires":0}}"""
        )
        eventually { states.count { it == ConnectionState.CONNECTED } >= 2 }
        watcher.cancel()
        assertEquals(ConnectionState.CONNECTED, missionServer.serverConnectionState.value)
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
        eventually { states.contains(ConnectionState.DISCONNECTED) && missionServer.serverConnectionState.value == ConnectionState.CONNECTED }
        watcher.cancel()
    }
}
