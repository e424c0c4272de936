/*
 * Koin definition lambda that constructs a BluetoothConnectIntent on each call and returns it
 * typed as MviIntent of its Action.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.settings.bluetooth.BluetoothConnectIntent
import org.koin.core.definition.Definition

val BluetoothConnectIntentDefinition: Definition<MviIntent<BluetoothConnectIntent.Action>> = {
    BluetoothConnectIntent()
}
