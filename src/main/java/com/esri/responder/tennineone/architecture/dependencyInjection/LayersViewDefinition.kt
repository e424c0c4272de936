/*
 * Koin definition that creates a LayersView fragment and sets the Bundle passed as the first
 * injection parameter as its fragment arguments.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import android.os.Bundle
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.layers.LayersIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.layers.LayersModel
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.layers.LayersView
import org.koin.core.definition.Definition

/**
 * `also` returns the same fragment after setting its arguments, so the caller receives the
 * configured view, typed only as the generic MviFragment for this screen's state and actions.
 */
val LayersViewDefinition: Definition<MviFragment<LayersModel.ViewState, LayersIntent.Action>> = { (arguments: Bundle) ->
    LayersView().also { it.arguments = arguments }
}
