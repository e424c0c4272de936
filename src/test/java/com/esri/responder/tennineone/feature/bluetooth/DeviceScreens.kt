package com.esri.responder.tennineone.feature.bluetooth

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.view.View
import android.widget.TextView
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.awaitScreen
import com.esri.responder.tennineone.awaitValue
import com.esri.responder.tennineone.descendants
import com.esri.responder.tennineone.screen.settings.SettingsView
import com.esri.responder.tennineone.shownFragment
import org.robolectric.Shadows.shadowOf

/** From any screen with the toolbar, the avatar opens settings. */
fun NavigationHostActivity.openSettings() {
    findViewById<View>(R.id.activity_navigation_host_avatarView).performClick()
    awaitScreen { it == "settingsView" }
}

/** The settings row of the device titled [title] (a Bluetooth device preference), scrolled to. */
fun NavigationHostActivity.deviceRow(title: Int): View {
    var position = 0
    return awaitValue(failure = { "No device row" }) {
        (shownFragment() as? SettingsView)?.listView?.let { list ->
            list.descendants { (it as? TextView)?.text?.toString() == getString(title) }.firstOrNull()
                ?.let { list.findContainingItemView(it) }
                ?: null.also { list.scrollToPosition(position++ % list.adapter!!.itemCount) }
        }
    }
}

/**
 * Taps the device row's button (Connect) and answers as the user does: Bluetooth permission
 * granted, then Bluetooth enabled in the system's request. The connect dialog opens.
 */
fun NavigationHostActivity.connectDevice(title: Int) {
    shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION)
    deviceRow(title).findViewById<TextView>(R.id.bluetooth_config_button).apply {
        check(text == getString(R.string.connect)) { "The button shows $text" }
        performClick()
    }
    val request = awaitValue(failure = { "No Bluetooth enable request" }) {
        shadowOf(this).nextStartedActivityForResult?.takeIf { it.intent.action == BluetoothAdapter.ACTION_REQUEST_ENABLE }
    }
    shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, null)
}
