/*
 * Koin definition that builds a new LayersToolIntent each time the lambda runs and exposes it only
 * as the generic MviIntent of its actions.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.LayersToolIntent
import org.koin.core.definition.Definition

val LayersToolIntentDefinition: Definition<MviIntent<LayersToolIntent.Action>> = {
    LayersToolIntent()
}
