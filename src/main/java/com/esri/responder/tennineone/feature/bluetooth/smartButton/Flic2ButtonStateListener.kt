/*
 * Adapts a Flic 2 button's library callbacks to the BluetoothMediator interface. Connection
 * callbacks become Flic2ConnectionState values pushed into a state flow, which starts from the
 * button's current state code. Click callbacks that are not queued become Flic2SmartAction values
 * on a shared flow. setupConnection only asks the button to connect, and the callbacks that follow
 * then drive connectionState. The other callbacks just forward to the superclass.
 */
package com.esri.responder.tennineone.feature.bluetooth.smartButton

import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.esri.responder.tennineone.feature.bluetooth.BluetoothError
import com.esri.responder.tennineone.feature.bluetooth.BluetoothMediator

import io.flic.flic2libandroid.BatteryLevel
import io.flic.flic2libandroid.Flic2Button
import io.flic.flic2libandroid.Flic2ButtonListener
import io.flic.flic2libandroid.Flic2Manager

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Each emitted state or action wraps the button argument passed to the callback, not the
 * constructor's button field.
 */
class Flic2ButtonStateListener(private val button: Flic2Button) : Flic2ButtonListener(), BluetoothMediator {

    private val _systemInfo = MutableStateFlow<BluetoothMediator.BluetoothSystemInfo?>(
            null)

    override val systemInfo: Flow<BluetoothMediator.BluetoothSystemInfo?> = _systemInfo

    /**
     * Seeded through getConnectionStateValue below, so a collector sees a state before any
     * callback fires. These state classes don't override equals, so each new instance of the same
     * kind still counts as a change to the StateFlow.
     */
    private val _connectionState = MutableStateFlow(button.getConnectionStateValue())

    override val connectionState: Flow<BluetoothMediator.ConnectionState> = _connectionState

    /**
     * With no replay or buffer, an action emitted while nobody collects is dropped, and a new
     * collector sees only later clicks.
     */
    private val _smartActions = MutableSharedFlow<BluetoothMediator.Action>()

    override val actions: Flow<BluetoothMediator.Action> = _smartActions

    override fun setupConnection() {
        // Only starts the attempt; the outcome arrives through onConnect, onReady, onDisconnect or
        // onFailure, which update connectionState.
        button.connect()
    }

    override fun cancelConnectionSetup() {}

    override fun forgetDevice() {}

    /**
     * Every action carries its source button, so one collector can serve several buttons and still
     * tell them apart.
     */
    sealed class Flic2SmartAction(val button: Flic2Button) :
            BluetoothMediator.Action {

        class Single(button: Flic2Button) : Flic2SmartAction(button)

        class Double(button: Flic2Button) : Flic2SmartAction(button)

        class Hold(button: Flic2Button) : Flic2SmartAction(button)
    }

    /**
     * Each state also implements the matching generic BluetoothMediator.ConnectionState subtype,
     * so callers can match on it without knowing about Flic2.
     */
    sealed class Flic2ConnectionState(val button: Flic2Button) :
            BluetoothMediator.ConnectionState {

        class Paired(button: Flic2Button) : Flic2ConnectionState(button),
                BluetoothMediator.ConnectionState.Paired

        class Connected(button: Flic2Button) : Flic2ConnectionState(button),
                BluetoothMediator.ConnectionState.Connected

        class Disconnected(button: Flic2Button) : Flic2ConnectionState(button),
                BluetoothMediator.ConnectionState.Disconnected

        class Unpaired(button: Flic2Button) : Flic2ConnectionState(button),
                BluetoothMediator.ConnectionState.Unpaired

        class Failed(
            button: Flic2Button, override val error: Flic2Error
        ) : Flic2ConnectionState(button), BluetoothMediator.ConnectionState.Failed
    }

    class Flic2Error(override val message: String? = null) : BluetoothError(message)

    /**
     * A connect is reported as Paired, and only the later onReady moves the state to Connected.
     */
    override fun onConnect(button: Flic2Button) {
        super.onConnect(button)
        _connectionState.emitWithContext(Flic2ConnectionState.Paired(button), CoroutineDispatchers.COMPUTATION)
    }

    override fun onReady(button: Flic2Button, timestamp: Long) {
        super.onReady(button, timestamp)
        _connectionState.emitWithContext(Flic2ConnectionState.Connected(button), CoroutineDispatchers.COMPUTATION)
    }

    override fun onDisconnect(button: Flic2Button) {
        super.onDisconnect(button)
        _connectionState.emitWithContext(Flic2ConnectionState.Disconnected(button), CoroutineDispatchers.COMPUTATION)
    }

    override fun onUnpaired(button: Flic2Button) {
        super.onUnpaired(button)
        _connectionState.emitWithContext(Flic2ConnectionState.Unpaired(button), CoroutineDispatchers.COMPUTATION)
    }

    override fun onFailure(button: Flic2Button, errorCode: Int, subCode: Int) {
        super.onFailure(button, errorCode, subCode)
        // Only errorCode is turned into the message through Flic2Manager.errorCodeToString;
        // subCode is not kept in the Flic2Error.
        _connectionState.emitWithContext(
                Flic2ConnectionState.Failed(
                        button, Flic2Error(Flic2Manager.errorCodeToString(errorCode))
                ),
                CoroutineDispatchers.COMPUTATION
        )
    }

    override fun onNameUpdated(button: Flic2Button, newName: String?) {
        super.onNameUpdated(button, newName)
    }

    override fun onFirmwareVersionUpdated(button: Flic2Button, newVersion: Int) {
        super.onFirmwareVersionUpdated(button, newVersion)
    }

    override fun onBatteryLevelUpdated(button: Flic2Button, level: BatteryLevel?) {
        super.onBatteryLevelUpdated(button, level)
    }

    override fun onButtonUpOrDown(
        button: Flic2Button,
        wasQueued: Boolean,
        lastQueued: Boolean,
        timestamp: Long,
        isUp: Boolean,
        isDown: Boolean
    ) {
        super.onButtonUpOrDown(button, wasQueued, lastQueued, timestamp, isUp, isDown)
    }

    override fun onButtonSingleOrDoubleClickOrHold(
        button: Flic2Button, wasQueued: Boolean, lastQueued: Boolean, timestamp: Long,
        isSingleClick: Boolean, isDoubleClick: Boolean, isHold: Boolean
    ) {
        super.onButtonSingleOrDoubleClickOrHold(
                button, wasQueued, lastQueued, timestamp, isSingleClick, isDoubleClick, isHold
        )
        // Events flagged wasQueued are dropped entirely, so only live presses become actions.
        if (!wasQueued) {
            // The three checks are independent, so if several flags were true each matching action
            // would be emitted, in the order Single, Double, Hold.
            if (isSingleClick) {
                _smartActions.emitWithContext(Flic2SmartAction.Single(button), CoroutineDispatchers.COMPUTATION)
            }
            if (isDoubleClick) {
                _smartActions.emitWithContext(Flic2SmartAction.Double(button), CoroutineDispatchers.COMPUTATION)
            }
            if (isHold) {
                _smartActions.emitWithContext(Flic2SmartAction.Hold(button), CoroutineDispatchers.COMPUTATION)
            }
        }
    }

    override fun onAllQueuedButtonEventsProcessed(button: Flic2Button) {
        super.onAllQueuedButtonEventsProcessed(button)
    }
}

// Maps the Flic2 library connection state code (3 = connected, 2 = paired) to a mediator state
fun Flic2Button.getConnectionStateValue(): BluetoothMediator.ConnectionState =
        when (connectionState) {
            3 -> {
                Flic2ButtonStateListener.Flic2ConnectionState.Connected(this)
            }
            2 -> {
                Flic2ButtonStateListener.Flic2ConnectionState.Paired(this)
            }
            else -> {
                // Any code other than 3 or 2 maps to Disconnected, so Unpaired and Failed never
                // appear as the initial state and only come from callbacks.
                Flic2ButtonStateListener.Flic2ConnectionState.Disconnected(this)
            }
        }
