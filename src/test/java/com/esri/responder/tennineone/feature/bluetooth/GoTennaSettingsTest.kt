package com.esri.responder.tennineone.feature.bluetooth

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.SharedPreferencesRepository
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.awaitScreen
import com.esri.responder.tennineone.awaitValue
import com.esri.responder.tennineone.descendants
import com.esri.responder.tennineone.feature.bluetooth.goTenna.GoTennaListener
import com.esri.responder.tennineone.launchApp
import com.esri.responder.tennineone.signInTo
import com.gotenna.android.sdk.frequency.GTFrequencyChannel
import com.gotenna.android.sdk.transport.GTRadio
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/**
 * From the app's start: a stand-in radio is paired from settings, its control and data channels
 * are added on the goTenna settings screen, and the next start brings both back from what was saved.
 */
@RunWith(RobolectricTestRunner::class)
class GoTennaSettingsTest {

    private val server = StubServer().start(0)

    @After
    fun tearDown() {
        GTRadio.clearAir()
        server.stop()
    }

    /** Taps "Add channel" in the list [listId]; gives the dialog shown. */
    private fun NavigationHostActivity.openAddChannel(listId: Int): AlertDialog {
        val list = findViewById<RecyclerView>(listId)
        val addRow = awaitValue(failure = { "No add row" }) {
            list.descendants { (it as? TextView)?.text?.toString() == getString(R.string.add_channel) }.firstOrNull()
                ?.let { list.findContainingItemView(it) }
        }
        addRow.findViewById<View>(R.id.add_channel_button).performClick()
        return awaitValue { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
    }

    /** Taps "Add channel" in the list [listId], types [frequency] and taps Add. */
    private fun NavigationHostActivity.addChannel(listId: Int, frequency: String) {
        val list = findViewById<RecyclerView>(listId)
        val dialog = openAddChannel(listId)
        val field = dialog.findViewById<EditText>(R.id.settings_add_channel_freq_editText)!!
        // A frequency being typed may read "." first.
        field.setText(".")
        field.setText(frequency)
        val add = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        awaitValue(failure = { "Add stays disabled" }) { add.takeIf { it.isEnabled } }.performClick()
        awaitValue(failure = { "No channel $frequency" }) {
            list.descendants { (it as? TextView)?.text?.toString() == frequency }.firstOrNull()
        }
    }

    @Test
    fun aRadioPairedFromSettingsGetsItsChannelsFromTheGoTennaScreen() {
        val radio = GTRadio("AA:03", "GT-3", 70).apply { powerOn() }
        signInTo(server)
        val activity = launchApp().get()
        activity.openSettings()
        activity.connectDevice(R.string.goTenna)
        awaitValue(failure = { "No success toast" }) {
            ShadowToast.getTextOfLatestToast()?.takeIf { it == activity.getString(R.string.gotenna_connect_success_message) }
        }

        // Once connected, the row's button opens the radio's settings.
        val button = awaitValue(failure = { "No settings button" }) {
            activity.deviceRow(R.string.goTenna).findViewById<TextView>(R.id.bluetooth_config_button)
                .takeIf { it.text == activity.getString(R.string.settings) }
        }
        button.performClick()
        activity.awaitScreen { it == "goTennaSettingsView" }

        activity.addChannel(R.id.settings_gotenna_control_channels_recyclerView, "150.0")
        activity.addChannel(R.id.settings_gotenna_data_channels_recyclerView, "460.0")
        // A frequency edited down to "." after a valid one adds nothing.
        val dialog = activity.openAddChannel(R.id.settings_gotenna_control_channels_recyclerView)
        val field = dialog.findViewById<EditText>(R.id.settings_add_channel_freq_editText)!!
        field.setText("151.0")
        awaitValue(failure = { "Add stays disabled" }) { dialog.getButton(DialogInterface.BUTTON_POSITIVE).takeIf { it.isEnabled } }
        field.setText(".")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val channels = listOf(GTFrequencyChannel(150.0, true), GTFrequencyChannel(460.0, false))
        awaitValue(failure = { "The radio has ${radio.channels}" }) { radio.channels.takeIf { it == channels } }

        // The next start reads the saved address and channels back: it reconnects to the same
        // radio and sets its channels again.
        radio.powerOff()
        awaitValue(failure = { "The radio is still held" }) { radio.channels.takeIf { it.isEmpty() } }
        radio.powerOn()
        val prefs = KoinInjector.koin().get<SharedPreferencesRepository>()
        val restarted = GoTennaListener(prefs)
        assertEquals(channels, restarted.freqChannels)
        awaitValue(failure = { "The radio was not set up again" }) { radio.channels.takeIf { it == channels } }

        // A forgotten radio is not connected again at the next start.
        restarted.forgetDevice()
        assertNull(prefs.get<String?>("gotenna_address"))
    }
}
