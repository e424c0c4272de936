/*
 * Koin definition that builds a new LegendIntent each time the lambda runs and exposes it only as
 * the generic MviIntent of its actions.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.legend.LegendIntent
import org.koin.core.definition.Definition

val LegendIntentDefinition: Definition<MviIntent<LegendIntent.Action>> = {
    LegendIntent()
}
