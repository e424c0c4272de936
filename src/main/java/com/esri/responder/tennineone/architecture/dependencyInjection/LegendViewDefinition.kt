/*
 * Koin definition that creates a LegendView fragment and sets the Bundle passed as the first
 * injection parameter as its fragment arguments.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import android.os.Bundle
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.legend.LegendIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.legend.LegendModel
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.legend.LegendView
import org.koin.core.definition.Definition

/**
 * `also` returns the same fragment after setting its arguments, so the caller receives the
 * configured view, typed only as the generic MviFragment for this screen's state and actions.
 */
val LegendViewDefinition: Definition<MviFragment<LegendModel.ViewState, LegendIntent.Action>> = { (arguments: Bundle) ->
    LegendView().also { it.arguments = arguments }
}
