package com.esri.responder.tennineone.screen.messages

import android.app.Activity
import android.os.Looper
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.entity.common.enums.ConnectionState
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.network.arcgis.OAuthManger
import com.esri.responder.tennineone.architecture.network.arcgis.SyncedPortal
import com.esri.responder.tennineone.architecture.network.arcgis.createSubscriptionMessage
import com.esri.responder.tennineone.architecture.network.arcgis.toJson
import com.esri.responder.tennineone.architecture.network.arcgis.toServerMessage
import com.esri.responder.tennineone.architecture.network.missionServer.MissionServerMediator
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.Operation
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.SubscriptionData
import com.esri.responder.tennineone.architecture.network.missionServer.impl.MissionServer
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.architecture.network.retrofit.ServiceGenerator
import com.esri.responder.tennineone.architecture.network.retrofit.dataModel.ConnectionInfo
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.screen.messages.chatConversation.ChatConversationIntent.Action
import com.esri.responder.tennineone.screen.messages.chatConversation.ChatConversationModel
import java.io.File
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * A chat with alee in the sample mission, as the app (signed in as alovelace) builds it from its
 * Koin module, against the server replacement; alee talks to the same mission over its own socket.
 */
@RunWith(RobolectricTestRunner::class)
class ChatConversationModelTest {
    private lateinit var server: StubServer
    private lateinit var mission: Mission
    private lateinit var model: ChatConversationModel
    private val actions = MutableSharedFlow<Action>(replay = 10)
    private val koin get() = KoinInjector.koin()
    private val db get() = koin.get<ResponderDatabaseMediator>()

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
            network.getMissions().single { it.title == "Flood" }.also { network.getMission(it.id); network.getMissionMembers(it.id) }
        }
        @Suppress("UNCHECKED_CAST")
        model = koin.get<MviModel<*, *>>(named(Screen.CHAT_CONVERSATION.name)) {
            parametersOf(mission.id, null, setOf("alee"), emptySet<Any>())
        } as ChatConversationModel
        model.observeActions(actions)
    }

    @After
    fun tearDown() {
        model.parentJob.cancel()
        runCatching { (koin.get<MissionServerMediator>(named("MissionServer")) as MissionServer).disconnect() }
        pump(200)
        server.stop()
    }

    private fun pump(ms: Long) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(ms)
    }

    private fun eventually(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            pump(20)
        }
    }

    private val state get() = model.viewStateStream.value

    /** alee's own connection to the mission. */
    private fun aleeSocket(frames: LinkedBlockingQueue<JSONObject>): WebSocket {
        val token = JSONObject(
            URL("${server.portalUrl}/sharing/rest/generateToken?f=json&username=alee&password=responder2&expiration=60").readText()
        )
        val connection: ConnectionInfo = runBlocking(Dispatchers.IO) {
            ServiceGenerator.createMissionService("${server.url}/mission/", SyncedPortal.credential)
                .getConnectionInfo(mission.id, token.getString("token"))
        }
        return ServiceGenerator.createWebSocket(connection, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { frames.add(JSONObject(text)) }
        }, token.getLong("expires")).also {
            it.send(createSubscriptionMessage(mission.id, "alee", SubscriptionData.Subscription.values().toSet()).toJson())
        }
    }

    @Test
    fun sentTextIsStoredAndShownAndAReplyShowsLive() {
        assertEquals(listOf("alee"), state.chatMembers.map { it.userName })
        val frames = LinkedBlockingQueue<JSONObject>()
        val alee = aleeSocket(frames)
        assertEquals("subscription", frames.poll(20, TimeUnit.SECONDS)?.getString("type"))
        actions.tryEmit(Action.SendChat("Bridge is closed", emptySet()))
        eventually { state.chatItems.any { it.chatText == "Bridge is closed" } && !state.isSending }
        val sent = db.messageDao.getAllByMissionId(mission.id).single { it.chatText == "Bridge is closed" }
        assertTrue(sent.isMessageStoredOnServer)
        assertTrue(state.action is Action.ShowFullChatView)
        // The message reaches alee's connection.
        assertTrue(generateSequence { frames.poll(20, TimeUnit.SECONDS) }
            .any { it.getString("type") == "chat" && it.toString().contains("Bridge is closed") })

        // alee answers in the same conversation over the mission server; the chat shows it live.
        val missionServer = koin.get<MissionServerMediator>(named("MissionServer")) as MissionServer
        missionServer.connect(mission)
        eventually(30_000) { missionServer.serverConnectionState.value == ConnectionState.CONNECTED }
        val url = db.missionArcGISDataDao.getById(mission.id)!!.featureLayerInfo.communications.featureServiceUrl
        alee.send(sent.copy(id = "alee-1", senderUserName = "alee", creatorUsername = "alee", chatText = "On my way")
            .toServerMessage(url, Operation.ADD).toJson())
        eventually { state.chatItems.any { it.chatText == "On my way" } }
        alee.close(1000, null)
    }

    @Test
    fun photoIsSentAsAnAttachment() {
        val photo = File.createTempFile("photo", ".jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        actions.tryEmit(Action.SendChat("", setOf(photo.absolutePath)))
        eventually { !state.isSending && db.messageDao.getAllByMissionId(mission.id).any { it.attachments.isNotEmpty() } }
        val sent = db.messageDao.getAllByMissionId(mission.id).single { it.attachments.isNotEmpty() }
        assertEquals(1, sent.attachments.size)
        assertTrue(sent.isMessageStoredOnServer)
    }

    @Test
    fun participantsAreAddedAndRemoved() {
        val bob = db.memberDao.getAllByMissionId(mission.id).first { it.userName == "bking" }
        actions.tryEmit(Action.AddParticipant(member = bob))
        eventually { state.chatMembers.map { it.userName } == listOf("alee", "bking") }
        actions.tryEmit(Action.AddParticipant(searchTerm = "Cal"))
        eventually { state.chatMembers.size == 3 }
        actions.tryEmit(Action.RemoveParticipant(member = bob))
        eventually { state.chatMembers.none { it.userName == "bking" } }
        assertEquals(2, state.chatMembers.size)
    }
}
