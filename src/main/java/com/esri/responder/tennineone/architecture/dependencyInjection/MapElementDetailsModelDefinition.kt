/*
 * Supplies a Koin definition that builds a MapElementDetailsModel around one map element, exposed
 * as an MviModel pairing its ViewState with MapElementDetailsIntent.Action.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.mapElementDetails.MapElement
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.mapElementDetails.MapElementDetailsIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.mapElementDetails.MapElementDetailsModel
import org.koin.core.definition.Definition

/**
 * The caller must pass a MapElement as the first resolution parameter; Koin destructures it here.
 */
val mapElementDetailsModelDefinition: Definition<MviModel<MapElementDetailsModel.ViewState, MapElementDetailsIntent.Action>> = { (mapElement: MapElement) ->
    MapElementDetailsModel(mapElement)
}
