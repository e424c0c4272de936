/*
 * Builds the sketch details fragment for Koin. A Bundle passed as the first definition parameter
 * becomes the fragment's arguments, and the fragment is returned before it is attached to any
 * host.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import android.os.Bundle
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.sketchDetails.SketchDetailsIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.sketchDetails.SketchDetailsModel
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.sketchDetails.SketchDetailsView
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * [Scope] definition of the [MviFragment] for application specific [SketchDetailsView].
 */
internal object SketchDetailsViewDefinition
    : Function2<Scope, DefinitionParameters, MviFragment<SketchDetailsModel.ViewState, SketchDetailsIntent.Action>> {

    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): MviFragment<SketchDetailsModel.ViewState, SketchDetailsIntent.Action> {
        // Read by position: if the first parameter is absent or is not a Bundle, resolution fails
        // here and no fragment is built.
        val bundle: Bundle = parameters.component1()

        return SketchDetailsView().apply {
            // Set before the fragment is handed out and attached, as Android requires, so the
            // platform keeps these arguments across fragment recreation.
            arguments = bundle
        }
    }
}
