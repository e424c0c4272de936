/*
 * Supplies a Koin definition that creates the MapElementDetailsView fragment and attaches a
 * caller-given Bundle to it, returning it typed as an MviFragment.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import android.os.Bundle
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.mapElementDetails.MapElementDetailsIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.mapElementDetails.MapElementDetailsModel
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.mapElementDetails.MapElementDetailsView
import org.koin.core.definition.Definition

/**
 * The first resolution parameter must be the Bundle to attach.
 */
val mapElementDetailsViewDefinition: Definition<MviFragment<MapElementDetailsModel.ViewState, MapElementDetailsIntent.Action>> = { (bundle: Bundle) ->
    MapElementDetailsView().apply {
        // Bundles set as fragment arguments are kept by Android when it recreates the fragment.
        arguments = bundle
    }
}
