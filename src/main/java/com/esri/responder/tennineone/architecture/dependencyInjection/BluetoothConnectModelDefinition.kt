/*
 * Koin definition that assembles a BluetoothConnectModel from a device supplied by the requester
 * plus two BluetoothMediator instances picked out by name qualifier.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.feature.bluetooth.BluetoothMediator
import com.esri.responder.tennineone.screen.settings.bluetooth.BluetoothConnectIntent
import com.esri.responder.tennineone.screen.settings.bluetooth.BluetoothConnectModel
import com.esri.responder.tennineone.screen.settings.bluetooth.BluetoothConnectView
import org.koin.core.definition.Definition
import org.koin.core.qualifier.named

/**
 * The requester must pass a BluetoothConnectView.Device as the first parameter, and both the Flic2
 * and GoTenna mediators must be registered; the two are passed by position, so their order
 * matters.
 */
val BluetoothConnectModelDefinition: Definition<MviModel<BluetoothConnectModel.ViewState, BluetoothConnectIntent.Action>> = {
    BluetoothConnectModel(
        it.component1<BluetoothConnectView.Device>(),
        get<BluetoothMediator>(named("Flic2")),
        get<BluetoothMediator>(named("GoTenna"))
    )
}
