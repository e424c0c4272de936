package com.esri.responder.tennineone.feature.bluetooth.goTenna

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers.COMPUTATION
import com.esri.responder.tennineone.common.coroutine.emitWithContext

/**
 * Follows the phone's Bluetooth: when it goes off the radio is disconnected and its system info
 * cleared; when it comes back on the connection is set up again.
 */
internal fun createBluetoothReceiver(listener: GoTennaListener): BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
            BluetoothAdapter.STATE_OFF -> {
                listener._connectionState.emitWithContext(GoTennaListener.GoTennaConnectionState.Disconnected(), COMPUTATION)
                listener._systemInfo.emitWithContext(null, COMPUTATION)
            }
            BluetoothAdapter.STATE_ON -> listener.setupConnection()
        }
    }
}
