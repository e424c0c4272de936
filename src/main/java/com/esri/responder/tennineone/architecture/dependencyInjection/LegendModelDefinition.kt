/*
 * Koin definition that builds a LegendModel from the organization id, which the caller supplies as
 * the first parameter, and one dependency resolved by `get()` from the scope.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.legend.LegendIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.legend.LegendModel
import org.koin.core.definition.Definition

/**
 * The single parameter is destructured by position and must be a String organization id.
 */
val LegendModelDefinition: Definition<MviModel<LegendModel.ViewState, LegendIntent.Action>> = { (organizationId: String) ->
    LegendModel(organizationId, get())
}
