/*
 * Koin definition that builds a LayersToolModel from the organization id, which the caller
 * supplies as the first parameter, and one dependency resolved by `get()` from the scope.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.LayersToolIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.LayersToolModel
import org.koin.core.definition.Definition

/**
 * The single parameter is destructured by position and must be a String organization id.
 */
val LayersToolModelDefinition: Definition<MviModel<LayersToolModel.ViewState, LayersToolIntent.Action>> = { (organizationId: String) ->
    LayersToolModel(organizationId, get())
}
