/*
 * Koin definition that builds a new DropPointIntent each time the lambda runs and exposes it only
 * as the generic MviIntent of its actions.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.report.dropPoint.DropPointIntent
import org.koin.core.definition.Definition

val DropPointIntentDefinition: Definition<MviIntent<DropPointIntent.Action>> = {
    DropPointIntent()
}
