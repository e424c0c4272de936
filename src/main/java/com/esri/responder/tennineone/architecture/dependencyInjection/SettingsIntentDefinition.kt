/*
 * Koin definition lambda that creates a new SettingsIntent per call, typed as MviIntent of
 * SettingsIntent.Action.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.settings.SettingsIntent
import org.koin.core.definition.Definition

val SettingsIntentDefinition: Definition<MviIntent<SettingsIntent.Action>> = {
    SettingsIntent()
}
