/*
 * Bridges the Flic 2 library's paired buttons into the BluetoothMediator flows. At construction
 * the connection state is seeded from the first paired button, or from an Unpaired object if none
 * is paired. setupConnection connects that same first button and wraps it in a
 * Flic2ButtonStateListener, which is registered as the button's listener. Two coroutines forward
 * that wrapper's actions and connection states into this class's flows, and the state coroutine
 * also reconnects the button whenever it reports Disconnected.
 */
package com.esri.responder.tennineone.feature.bluetooth.smartButton

import android.content.Context

import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.feature.bluetooth.BluetoothMediator

import io.flic.flic2libandroid.Flic2Button
import io.flic.flic2libandroid.Flic2Manager

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class BackgroundFlic2ButtonStateListener(
    private val context: Context
) : BluetoothMediator {

    private val parentJob = ParentJob()

    /**
     * Holds each set-up button with the wrapper registered on it. Entries are added in
     * setupListeners.
     */
    private val buttonListenerMap = mutableMapOf<Flic2Button, Flic2ButtonStateListener>()

    private val systemInfoMutableFlow = MutableStateFlow<BluetoothMediator.BluetoothSystemInfo?>(null)
    override val systemInfo: Flow<BluetoothMediator.BluetoothSystemInfo?> = systemInfoMutableFlow

    /**
     * Filled in during construction, so collectors get a current state before setupConnection is
     * called.
     */
    private val connectionStateMutableFlow: MutableStateFlow<BluetoothMediator.ConnectionState> = getInitialConnectionState()
    override val connectionState: Flow<BluetoothMediator.ConnectionState> = connectionStateMutableFlow

    /**
     * No replay or buffer is configured, so an action emitted while nothing is collecting is not
     * kept for later collectors.
     */
    private val smartActionMutableFlow = MutableSharedFlow<BluetoothMediator.Action>()
    override val actions: Flow<BluetoothMediator.Action> = smartActionMutableFlow

    /**
     * With no paired button this does nothing, and the connection state keeps its initial value.
     */
    override fun setupConnection() {
        if (Flic2Manager.getInstance().buttons.isNotEmpty()) {
            // Only the first paired button is used
            val flic2Button = Flic2Manager.getInstance().buttons.first()
            flic2Button.connect()
            setupListeners(flic2Button)
        }
    }

    private fun setupListeners(flic2Button: Flic2Button) {
        val button = Flic2ButtonStateListener(flic2Button)
        // Both forwarding coroutines are launched in a scope that parentJob provides on the
        // COMPUTATION dispatcher.
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch {
            button.actions.collect {
                smartActionMutableFlow.emit(it)
            }
        }

        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch {
            // Each state is republished before it is checked, so subscribers see Disconnected
            // before the reconnect attempt starts.
            button.connectionState.collect { currentConnectionState ->
                connectionStateMutableFlow.emit(currentConnectionState)

                // Reconnect whenever the button drops its connection
                when (currentConnectionState) {
                    is BluetoothMediator.ConnectionState.Disconnected -> {
                        flic2Button.connect()
                    }
                }
            }
        }

        // The button is only registered as the listener after both collectors have been launched.
        flic2Button.addListener(button)
        buttonListenerMap[flic2Button] = button
    }

    /**
     * Reads the same first button that setupConnection uses. When none is paired, each call
     * creates a new anonymous Unpaired instance.
     */
    private fun getInitialConnectionState(): MutableStateFlow<BluetoothMediator.ConnectionState> {
        return if (Flic2Manager.getInstance().buttons.isNotEmpty()) {
            val flic2Button = Flic2Manager.getInstance().buttons.first()
            MutableStateFlow(flic2Button.getConnectionStateValue())
        } else {
            MutableStateFlow(object : BluetoothMediator.ConnectionState.Unpaired {})
        }
    }

    override fun cancelConnectionSetup() {
    }

    override fun forgetDevice() {
    }
}
