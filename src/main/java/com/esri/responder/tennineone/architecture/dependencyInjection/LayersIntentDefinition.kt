/*
 * Koin definition that builds a new LayersIntent each time the lambda runs and exposes it only as
 * the generic MviIntent of its actions.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.layers.LayersIntent
import org.koin.core.definition.Definition

val LayersIntentDefinition: Definition<MviIntent<LayersIntent.Action>> = {
    LayersIntent()
}
