/*
 * Koin definition that builds a GoTennaSettingsModel around the BluetoothMediator registered under
 * the GoTenna qualifier, returned as an MviModel; without that named binding, Koin cannot resolve
 * it.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.feature.bluetooth.BluetoothMediator
import com.esri.responder.tennineone.screen.settings.gotenna.GoTennaSettingsIntent
import com.esri.responder.tennineone.screen.settings.gotenna.GoTennaSettingsModel
import org.koin.core.definition.Definition
import org.koin.core.qualifier.named

val GoTennaSettingsModelDefinition: Definition<MviModel<GoTennaSettingsModel.ViewState, GoTennaSettingsIntent.Action>> = {
    GoTennaSettingsModel(get<BluetoothMediator>(named("GoTenna")))
}
