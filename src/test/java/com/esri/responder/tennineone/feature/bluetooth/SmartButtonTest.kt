package com.esri.responder.tennineone.feature.bluetooth

import android.widget.TextView
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.awaitScreen
import com.esri.responder.tennineone.awaitValue
import com.esri.responder.tennineone.launchApp
import com.esri.responder.tennineone.screen.missionOverview.awaitApp
import com.esri.responder.tennineone.screen.missionOverview.awaitMissionServer
import com.esri.responder.tennineone.screen.missionOverview.closeMissionConnection
import com.esri.responder.tennineone.openMission
import com.esri.responder.tennineone.signInTo
import io.flic.flic2libandroid.Flic2Button
import io.flic.flic2libandroid.Flic2Manager
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/**
 * From the app's start, in the sample mission: a stand-in smart button is paired from settings,
 * and a hold of it sends the sensor report whose form names that trigger.
 */
@RunWith(RobolectricTestRunner::class)
class SmartButtonTest {

    private val server = StubServer().start(0)
    private val button = Flic2Button("80:E4:DA:70:00:01", "BG-0001")

    @After
    fun tearDown() {
        closeMissionConnection()
        Flic2Manager.getInstance().forgetButton(button)
        server.stop()
    }

    /** The reports of the sensor form "Help Needed" on the server replacement. */
    private fun helpReports(): List<JSONObject> {
        val url = "${server.url}/server/rest/services/Hosted/Reports/FeatureServer/1/query?where=1%3D1&outFields=*&f=json"
        val features = JSONObject(URL(url).readText()).getJSONArray("features")
        return (0 until features.length()).map { features.getJSONObject(it).getJSONObject("attributes") }
    }

    @Test
    fun aButtonPairedFromSettingsSendsTheSensorReportOfItsForm() {
        signInTo(server)
        val activity = launchApp().get()
        activity.openMission("Flood")
        awaitMissionServer()

        activity.openSettings()
        activity.connectDevice(R.string.v1_sensor_button)
        // The connect dialog scans; the user holds the button until it is in pairing mode.
        Flic2Manager.getInstance().putInPairingMode(button)
        awaitValue(failure = { "No success toast" }) {
            ShadowToast.getTextOfLatestToast()?.takeIf { it == activity.getString(R.string.v2_sensor_button_connect_success_message) }
        }
        awaitValue(failure = { "The row does not show the button" }) {
            activity.deviceRow(R.string.v1_sensor_button).findViewById<TextView>(android.R.id.summary)
                .text?.toString()?.takeIf { it == activity.getString(R.string.id_name, "BG-0001") }
        }

        // "Help Needed" is sent on a double press or a hold; a single click sends nothing.
        button.click()
        button.hold()
        val report = awaitApp { helpReports().singleOrNull() }
        assertEquals("BG-0001", report.getString("device_id"))
        assertEquals("alovelace", report.getString("created_user"))
        Thread.sleep(500)
        awaitApp { true }
        assertEquals(1, helpReports().size)
    }

    @Test
    fun theConnectDialogIsMadeAgainWhenTheDeviceTurns() {
        signInTo(server)
        val app = launchApp()
        app.get().openSettings()
        app.get().connectDevice(R.string.v1_sensor_button)
        app.recreate()
        app.get().awaitScreen { it != "splashView" }
    }
}
