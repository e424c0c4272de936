/*
 * Koin definition lambda producing a new GoTennaSettingsIntent per call, exposed as MviIntent over
 * GoTennaSettingsIntent.Action.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.settings.gotenna.GoTennaSettingsIntent
import org.koin.core.definition.Definition

val GoTennaSettingsIntentDefinition: Definition<MviIntent<GoTennaSettingsIntent.Action>> = {
    GoTennaSettingsIntent()
}
