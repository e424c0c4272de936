/*
 * Supplies a Koin definition that builds a SettingsModel from three Koin dependencies: session
 * info without a qualifier, the other two under named qualifiers.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.settings.SettingsIntent
import com.esri.responder.tennineone.screen.settings.SettingsModel
import org.koin.core.definition.Definition
import org.koin.core.qualifier.named

val settingsModelDefinition: Definition<MviModel<SettingsModel.ViewState, SettingsIntent.Action>> = {
    SettingsModel(
        sessionInfo = get(),
        smartButton = get(named("Flic2")),
        goTenna = get(named("GoTenna"))
    )
}
