package com.esri.responder.tennineone.feature.bluetooth

import kotlinx.coroutines.flow.Flow

/**
 * A paired Bluetooth device (smart button or mesh radio) as the app sees it: its connection state,
 * its system info and the actions it reports.
 */
interface BluetoothMediator {
    val systemInfo: Flow<BluetoothSystemInfo?>
    val connectionState: Flow<ConnectionState>
    val actions: Flow<Action>

    fun setupConnection()
    fun cancelConnectionSetup()
    fun forgetDevice()

    interface Action

    interface ConnectionState {
        interface Scanning : ConnectionState
        interface Paired : ConnectionState
        interface Connected : ConnectionState
        interface Disconnected : ConnectionState
        interface Unpaired : ConnectionState
        interface Failed : ConnectionState {
            val error: BluetoothError?
        }
    }

    interface BluetoothSystemInfo {
        val id: String
        val batteryLevel: Int
    }
}
