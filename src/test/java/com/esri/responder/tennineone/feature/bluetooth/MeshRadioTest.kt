package com.esri.responder.tennineone.feature.bluetooth

import android.Manifest
import android.content.ContextWrapper
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import androidx.room.Room
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.SessionInfo
import com.esri.responder.tennineone.architecture.database.SharedPreferencesRepository
import com.esri.responder.tennineone.architecture.database.entity.common.PortalSelfInfo
import com.esri.responder.tennineone.architecture.database.entity.common.enums.ConnectionState
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.impl.SharedPreferencesRepositoryImpl
import com.esri.responder.tennineone.architecture.database.impl.room.ResponderSessionInfoRepositoryImpl
import com.esri.responder.tennineone.architecture.database.impl.room.SessionDatabase
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.missionServer.AggregateServerMediator
import com.esri.responder.tennineone.architecture.network.missionServer.AggregateServerMediator.ServerStatus
import com.esri.responder.tennineone.architecture.network.missionServer.impl.GotennaP2PServer
import com.esri.responder.tennineone.common.system.SystemUtils
import com.esri.responder.tennineone.feature.bluetooth.goTenna.GoTennaListener
import com.esri.responder.tennineone.launchApp
import com.esri.responder.tennineone.screen.missionOverview.awaitApp
import com.esri.responder.tennineone.screen.missionOverview.awaitMissionServer
import com.esri.responder.tennineone.screen.missionOverview.closeMissionConnection
import com.esri.responder.tennineone.screen.missionOverview.openChatWith
import com.esri.responder.tennineone.screen.missionOverview.sendChat
import com.esri.responder.tennineone.screen.missionOverview.syncCompleteCounts
import com.esri.responder.tennineone.openMission
import com.esri.responder.tennineone.signInTo
import com.gotenna.android.sdk.frequency.GTFrequencyChannel
import com.gotenna.android.sdk.transport.GTRadio
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import stubserver.StubServer

/**
 * From the app's start, with the radio paired in an earlier session: when the device loses its
 * network the mission server is out of reach, the app falls back to the radio, its location track
 * reaches a second instance over the air, and a chat typed in the conversation waits on the device
 * until the mission server is back, then is synced.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class MeshRadioTest {

    private val server = StubServer().start(0)
    private val app = RuntimeEnvironment.getApplication()
    private val koin get() = KoinInjector.koin()

    @After
    fun tearDown() {
        reportNetwork(available = true)
        closeMissionConnection()
        GTRadio.clearAir()
        server.stop()
    }

    /** The second instance's session: another member on another device. */
    private fun session(name: String) = ResponderSessionInfoRepositoryImpl(
        Room.inMemoryDatabaseBuilder(app, SessionDatabase::class.java).allowMainThreadQueries().build()
    ).apply {
        update(SessionInfo(name, Member(name, name, "X", "$name X"), server.portalUrl, "{}", PortalSelfInfo(emptyList())))
    }

    /**
     * The system tells the app's connectivity tool that the default network is lost or back (the
     * tool is process-wide: its callback may have been registered under an earlier test's app).
     */
    private fun reportNetwork(available: Boolean) {
        val tool = SystemUtils.connectivityTool
        val callback = tool.javaClass.getDeclaredField("callback").apply { isAccessible = true }.get(tool)
            as ConnectivityManager.NetworkCallback
        val network = ShadowNetwork.newInstance(1)
        if (available) callback.onAvailable(network) else callback.onLost(network)
    }

    private fun chatsOnServer(): List<String> {
        val url = "${server.url}/server/rest/services/Hosted/Communications/FeatureServer/0/query?where=1%3D1&outFields=*&f=json"
        val features = JSONObject(URL(url).readText()).getJSONArray("features")
        return (0 until features.length()).map { features.getJSONObject(it).getJSONObject("attributes").optString("msg_content") }
    }

    @Test
    fun withTheMissionServerOutOfReachTracksGoOverTheRadioAndChatWaitsForTheServer() {
        val channels = listOf(GTFrequencyChannel(150.0, true), GTFrequencyChannel(460.0, false))
        // What the settings saved when the radio was paired and its channels set.
        GTRadio("AA:01", "GT-1", 90).powerOn()
        koin.get<SharedPreferencesRepository>().apply {
            set("gotenna_address", "AA:01")
            setStringSet("controlChannels", setOf("150.0"))
            setStringSet("dataChannels", setOf("460.0"))
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        signInTo(server)
        val activity = launchApp().get()
        activity.openMission("Flood")
        val aggregateServer = koin.get<AggregateServerMediator>()
        val mission = awaitMissionServer()

        // The second instance: its own device settings, radio and fallback server, on the same channels.
        GTRadio("AA:02", "GT-2", 80).powerOn()
        val radioB = GoTennaListener(SharedPreferencesRepositoryImpl(object : ContextWrapper(app) {
            override fun getPackageName() = "second.device"
        }))
        val serverB = GotennaP2PServer(koin.get(), session("alee"), radioB)
        serverB.connect(mission)
        radioB.setupConnection()
        awaitApp { serverB.serverConnectionState.value.takeIf { it == ConnectionState.CONNECTED } }
        radioB.setFrequencyConfigurations(channels)
        awaitApp { radioB.freqChannels.takeIf { it == channels } }

        // The device loses its network: the mission server is out of reach and the radio takes over.
        reportNetwork(available = false)
        awaitApp { aggregateServer.serverStatus.value as? ServerStatus.P2PServer }

        // A location fix becomes a track that the second instance receives over the air.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.5
            longitude = -0.1
            time = System.currentTimeMillis()
        })
        val presence = awaitApp {
            serverB.missionMemberPresence.value.firstOrNull { it.memberUserName == "alovelace" && it.locationTrack != null }
        }
        assertEquals(MemberPresence.MemberConnectionType.P2P, presence.memberConnectionType)
        assertEquals(51.5, presence.locationTrack!!.location.latitude, 1e-6)
        assertEquals(-0.1, presence.locationTrack!!.location.longitude, 1e-6)

        // A chat typed in the conversation meanwhile is kept on the device.
        activity.openChatWith("Ann Lee")
        activity.sendChat("Bridge is closed")
        awaitApp {
            koin.get<ResponderDatabaseMediator>().messageDao.getAllByMissionId(mission.id)
                .firstOrNull { it.chatText == "Bridge is closed" && !it.isMessageStoredOnServer }
        }
        assertFalse("Bridge is closed" in chatsOnServer())

        // The network comes back: the app returns to the mission server and sends what waited.
        reportNetwork(available = true)
        assertEquals("Messages: 1 of 1 synced", activity.syncCompleteCounts())
        assertTrue("Bridge is closed" in chatsOnServer())
    }
}
