/*
 * Signs in through the app's Koin container, loads the "Flood" mission, then connects the
 * aggregate server mediator and waits until its status is ResponderServer. Robolectric does not
 * run started services by itself, so pump replays each service intent through one ResponderService
 * controller and idles the main looper. A SecondClient on the same mission's socket sends and
 * receives chat, presence and a location track. The test polls the database and the
 * missionMemberPresence flow until each item arrives, with eventually as the one waiting loop.
 */
package com.esri.responder.tennineone.architecture.network.missionServer

import android.app.Activity
import android.os.Looper
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.entity.common.Location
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
import com.esri.responder.tennineone.architecture.network.backgroundService.ResponderService
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.Operation
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.SubscriptionData
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.architecture.network.retrofit.ServiceGenerator
import com.esri.responder.tennineone.architecture.network.retrofit.dataModel.ConnectionInfo
import java.net.URL
import java.time.Instant
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubserver.StubServer

/**
 * The mission server client against the server replacement: the app (signed in as alovelace)
 * opens the sample mission through the aggregate server the UI uses, which runs in
 * ResponderService; a second client (alee) talks to the same mission over its own WebSocket.
 */
@RunWith(RobolectricTestRunner::class)
class AggregateServerTest {

    private lateinit var server: StubServer
    private lateinit var mission: Mission
    /**
     * The first intent creates the service, and later intents reuse it, as with a service that is
     * already running.
     */
    private var service: ServiceController<ResponderService>? = null
    /**
     * Raised before each start command, so the start ids run 1, 2, 3 and so on.
     */
    private var startId = 0

    private val koin get() = KoinInjector.koin()

    @Before
    fun setUp() {
        server = StubServer().start()
        // OAuthManger is built with an activity, so Koin is given one before the manager is
        // resolved.
        KoinInjector.setKoinActivityContext(Robolectric.buildActivity(Activity::class.java).setup().get())
        val signedIn = CompletableFuture<Unit>()
        runBlocking(Dispatchers.IO) {
            koin.get<OAuthManger>().loadPortal(server.portalUrl, { signedIn.complete(Unit) }, { signedIn.completeExceptionally(it) })
        }
        // A failure callback surfaces here as an ExecutionException, which fails setUp.
        signedIn.get(30, TimeUnit.SECONDS)
        mission = runBlocking(Dispatchers.IO) {
            val network = koin.get<ResponderNetworkMediator>()
            // single fails unless exactly one mission is titled "Flood". getMission's result is
            // dropped, and the list entry is kept.
            network.getMissions().single { it.title == "Flood" }.also { network.getMission(it.id) }
        }
    }

    @After
    fun tearDown() {
        // runCatching lets teardown continue if disconnect throws. pump then runs the service
        // commands and main-thread work the disconnect queued before the server stops.
        runCatching { koin.get<AggregateServerMediator>().disconnect() }
        pump(200)
        server.stop()
    }

    /**
     * Runs what the app's main thread would: service start commands, results posted back to the
     * receiver, and main-dispatcher work, until [done] holds.
     */
    private fun eventually(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // Throws IllegalStateException("timed out") once the deadline passes with done still
            // false.
            check(System.currentTimeMillis() < end) { "timed out" }
            pump(20)
        }
    }

    private fun pump(ms: Long) {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Pops each intent the app started. generateSequence stops at the first null, so every
        // pending start is handled in one pump.
        generateSequence { app.nextStartedService }.forEach { intent ->
            val controller = service ?: Robolectric.buildService(ResponderService::class.java, intent).create()
                .also { service = it }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        // Runs the main looper's posted tasks, then sleeps so work on other threads can move
        // forward.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(ms)
    }

    /**
     * Runs the block on IO while this thread keeps pumping, since the block may wait on service or
     * main-dispatcher work. runBlocking only collects the finished result or rethrows the block's
     * exception.
     */
    private fun <T> onMain(block: suspend () -> T): T {
        val result = GlobalScope.async(Dispatchers.IO) { block() }
        eventually { result.isCompleted }
        return runBlocking { result.await() }
    }

    private fun connect(): AggregateServerMediator {
        val aggregateServer = koin.get<AggregateServerMediator>()
        aggregateServer.connect(mission)
        // Connecting waits up to 30 seconds, longer than the default, for the status to reach
        // ResponderServer.
        eventually(30_000) { aggregateServer.serverStatus.value is AggregateServerMediator.ServerStatus.ResponderServer }
        return aggregateServer
    }

    @Test
    fun openingAMissionConnectsThroughTheServiceAndExchangesChatPresenceAndTracks() {
        val aggregateServer = connect()
        val db = koin.get<ResponderDatabaseMediator>()
        // The feature service URLs stored for the mission address every server message built
        // below.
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
        // The returned copy, not the local message, carries the stored-on-server flag.
        val sent = onMain { aggregateServer.sendMessage(outgoing) }
        assertTrue(sent.isMessageStoredOnServer)
        assertTrue(alee.next("chat").toString().contains("Bridge is closed"))
        // Sends made at the same moment each get their own answer.
        val together = onMain {
            // The 20 sends, with ids local-c1 to local-c20, start in one coroutineScope. awaitAll
            // returns only after all of them finish and fails if any throws.
            coroutineScope { (1..20).map { i -> async { aggregateServer.sendMessage(outgoing.copy(id = "local-c$i", messageId = "m-c$i")) } }.awaitAll() }
        }
        assertTrue(together.all { it.isMessageStoredOnServer })

        // alee's chat message lands in the app's database.
        val reply = outgoing.copy(
            id = "alee-1", senderUserName = "alee", creatorUsername = "alee", chatText = "On my way"
        ).toServerMessage(arcGISData.featureLayerInfo.communications.featureServiceUrl, Operation.ADD)
        alee.socket.send(reply.toJson())
        // Polls the database until the reply arrives through the app's socket.
        eventually { db.messageDao.getAllByMissionId(mission.id).any { it.chatText == "On my way" } }

        // alee's presence and location track show in the member presence list.
        alee.socket.send(
            createPresenceStatusMessage(mission.id, "alee", PresenceStatus.AVAILABLE, arcGISData.featureLayerInfo.presence.featureServiceUrl).toJson()
        )
        eventually {
            // The presence must be AVAILABLE and of connection type SERVER, as it was learned over
            // the server connection.
            aggregateServer.missionMemberPresence.value.any {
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
        // A second presence check: the entry for the same user now carries a location track.
        eventually {
            aggregateServer.missionMemberPresence.value.any { it.memberUserName == "alee" && it.locationTrack != null }
        }
        // 1000 is the WebSocket normal-closure code.
        alee.socket.close(1000, null)
    }
}
