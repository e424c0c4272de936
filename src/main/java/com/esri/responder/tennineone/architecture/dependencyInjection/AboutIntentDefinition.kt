/*
 * Koin definition lambda that builds a new AboutIntent on each call, typed as MviIntent of
 * AboutIntent.Action.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.settings.about.AboutIntent
import org.koin.core.definition.Definition

val AboutIntentDefinition: Definition<MviIntent<AboutIntent.Action>> = {
    AboutIntent()
}
