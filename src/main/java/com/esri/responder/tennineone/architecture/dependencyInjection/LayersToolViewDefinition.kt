/*
 * Koin definition that creates a LayersToolView fragment and sets the Bundle passed as the first
 * injection parameter as its fragment arguments.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import android.os.Bundle
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.LayersToolIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.LayersToolModel
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.LayersToolView
import org.koin.core.definition.Definition

/**
 * `also` returns the same fragment after setting its arguments, so the caller receives the
 * configured view, typed only as the generic MviFragment for this screen's state and actions.
 */
val LayersToolViewDefinition: Definition<MviFragment<LayersToolModel.ViewState, LayersToolIntent.Action>> = { (arguments: Bundle) ->
    LayersToolView().also { it.arguments = arguments }
}
