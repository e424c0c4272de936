/*
 * The status stays DISCONNECTED until startObserving runs. That call seeds the status from the
 * manager's current network info, then registers a default-network callback that flips the state
 * flow as the default network appears or is lost.
 */
package com.esri.responder.tennineone.common.system.tool

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.esri.responder.tennineone.common.system.entity.ConnectivityStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Follows the device's default network: connected while there is one.
 */
class ConnectivityTool(private val context: () -> Context) {
    private val status = MutableStateFlow(ConnectivityStatus.DISCONNECTED)
    val connectivityStatus: StateFlow<ConnectivityStatus> = status
    private var isObserving = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            status.value = ConnectivityStatus.CONNECTED
        }

        override fun onLost(network: Network) {
            status.value = ConnectivityStatus.DISCONNECTED
        }
    }

    @Synchronized
    fun startObserving() {
        // The flag is checked under the method's lock, so repeated or concurrent calls register
        // the callback only once.
        if (isObserving) return
        isObserving = true
        val manager = context().getSystemService(ConnectivityManager::class.java)!!
        // The initial value is set before the callback is registered, so any later onAvailable or
        // onLost overrides it rather than being overwritten by it.
        @Suppress("DEPRECATION")
        status.value = if (manager.activeNetworkInfo?.isConnected == true) ConnectivityStatus.CONNECTED
                       else ConnectivityStatus.DISCONNECTED
        manager.registerDefaultNetworkCallback(callback)
    }
}
