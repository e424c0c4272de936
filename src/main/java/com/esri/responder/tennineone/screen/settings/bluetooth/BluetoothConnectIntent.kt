/*
 * Carries the Bluetooth connect screen's user actions as a flow; cancel is the only action.
 */
package com.esri.responder.tennineone.screen.settings.bluetooth

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

class BluetoothConnectIntent : MviIntent<BluetoothConnectIntent.Action> {
    /**
     * With no replay or buffer, actions emitted before anyone collects are dropped.
     */
    override val intentActionStream : MutableSharedFlow<Action> = MutableSharedFlow()

    sealed class Action : MviIntent.Action {
        class Cancel : Action()
    }
}
