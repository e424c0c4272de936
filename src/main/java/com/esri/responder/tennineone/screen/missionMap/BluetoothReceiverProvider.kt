/*
 * Builds a broadcast receiver that turns Bluetooth adapter state changes into mission map view
 * messages. Each invoke returns a new receiver, and nothing here registers it.
 */
package com.esri.responder.tennineone.screen.missionMap

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import io.flic.flic2libandroid.Flic2Manager

internal class BluetoothReceiverProvider(private val view: MissionMapContainerView) : () -> BroadcastReceiver {

    /**
     * A stateless shared listener for the snackbar action that opens the settings overview screen.
     */
    private object SettingsClickListener : View.OnClickListener {
        override fun onClick(it: View?) {
            MainCoordinator.showDestination(Screen.SETTINGS_OVERVIEW)
        }
    }

    override fun invoke(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                    // A missing state extra gives -1, which matches neither branch, so nothing is
                    // shown.
                    val bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                    if (bluetoothState == 10) {
                        view.showBluetoothDisabled()
                    } else if (bluetoothState == 12 && Flic2Manager.getInstance().buttons.isNotEmpty()) {
                        view.showSnackbar(R.string.v2_sensor_button_disconnected_snackbar_message, R.string.settings, SettingsClickListener)
                    }
                }
            }
        }
    }
}
