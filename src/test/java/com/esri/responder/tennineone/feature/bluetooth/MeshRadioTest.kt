package com.esri.responder.tennineone.feature.bluetooth

import android.app.Activity
import android.os.Looper
import androidx.room.Room
import com.esri.responder.tennineone.architecture.database.SessionInfo
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.esri.responder.tennineone.architecture.database.entity.common.PortalSelfInfo
import com.esri.responder.tennineone.architecture.database.entity.common.enums.MemberType
import com.esri.responder.tennineone.architecture.database.entity.common.enums.ConnectionState
import com.esri.responder.tennineone.architecture.database.entity.mission.LocationTrack
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.impl.SharedPreferencesRepositoryImpl
import com.esri.responder.tennineone.architecture.database.impl.room.ResponderSessionInfoRepositoryImpl
import com.esri.responder.tennineone.architecture.database.impl.room.SessionDatabase
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.missionServer.MissionServerMediator
import com.esri.responder.tennineone.architecture.network.missionServer.impl.GotennaP2PServer
import com.esri.responder.tennineone.feature.bluetooth.goTenna.GoTennaListener
import com.gotenna.android.sdk.frequency.GTFrequencyChannel
import com.gotenna.android.sdk.transport.GTRadio
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.qualifier.named
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeshRadioTest {

    private val mission = Mission("m1", "map-m1", "owner", "Flood", "", "", Instant.EPOCH, Instant.EPOCH, emptySet(), emptySet(), 1)

    @After
    fun clearAir() = GTRadio.clearAir()

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun session(name: String) = ResponderSessionInfoRepositoryImpl(
        Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), SessionDatabase::class.java)
            .allowMainThreadQueries().build()
    ).apply {
        update(SessionInfo(name, Member(name, name, "X", "$name X"), "https://portal.test", "{}", PortalSelfInfo(emptyList())))
    }

    @Test
    fun withTheMissionServerDownATrackGoesOverTheRadioToASecondInstance() {
        val app = RuntimeEnvironment.getApplication()
        KoinInjector.setKoinActivityContext(Robolectric.buildActivity(Activity::class.java).setup().get())
        val koin = KoinInjector.koin()
        koin.get<com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository>().update(
            SessionInfo("ann", Member("ann", "ann", "X", "ann X"), "https://portal.test", "{}", PortalSelfInfo(emptyList()))
        )
        GTRadio("AA:01", "GT-1", 90).powerOn()
        GTRadio("AA:02", "GT-2", 80).powerOn()

        // This instance: the app's radio and its fallback server. The second instance: its own.
        val radioA = koin.get<BluetoothMediator>(named("GoTenna")) as GoTennaListener
        val serverA = koin.get<MissionServerMediator>(named("P2PServer"))
        val radioB = GoTennaListener(SharedPreferencesRepositoryImpl(app))
        val serverB = GotennaP2PServer(koin.get(), session("bob"), radioB)
        serverA.connect(mission)
        serverB.connect(mission)

        radioA.setupConnection()
        radioB.setupConnection()
        waitFor("both radios connected") {
            serverA.serverConnectionState.value == ConnectionState.CONNECTED &&
                serverB.serverConnectionState.value == ConnectionState.CONNECTED
        }
        assertEquals(MemberPresence.MemberConnectionType.P2P, serverA.presenceState.value.memberConnectionType)

        val channels = listOf(GTFrequencyChannel(150.0, true), GTFrequencyChannel(460.0, false))
        radioA.setFrequencyConfigurations(channels)
        radioB.setFrequencyConfigurations(channels)
        waitFor("channels set") { radioA.freqChannels == channels && radioB.freqChannels == channels }

        val here = Location(-117.19, 34.05, 410.0, "gps")
        val track = LocationTrack("t1", "m1", "ann", MemberType.RESPONDER, Instant.ofEpochMilli(1_700_000_000_000),
            Instant.ofEpochMilli(2384424000000L), here, 1.5, 90.0, 5.0, 5.0, 77)
        val stored = runBlocking { serverA.sendLocationTrack(track) }
        assertEquals(false, stored.isStoredOnServer)

        waitFor("the track at the second instance") {
            serverB.missionMemberPresence.value.any { it.memberUserName == "ann" && it.locationTrack != null }
        }
        val received = serverB.missionMemberPresence.value.single { it.memberUserName == "ann" }
        assertEquals(MemberPresence.MemberConnectionType.P2P, received.memberConnectionType)
        assertEquals(here, received.locationTrack!!.location)
        assertEquals(track.timestamp, received.locationTrack!!.timestamp)
        assertEquals(77, received.locationTrack!!.batteryPercentage)
    }
}
