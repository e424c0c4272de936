/*
 * Creates the MapAreasView fragment for Koin. It takes an Android Bundle as the first definition
 * parameter and sets it as the fragment's arguments before returning the fragment.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import android.os.Bundle

import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.screen.missionOverview.mapAreas.MapAreasIntent
import com.esri.responder.tennineone.screen.missionOverview.mapAreas.MapAreasModel
import com.esri.responder.tennineone.screen.missionOverview.mapAreas.MapAreasView

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MapAreasViewFactory : Function2<Scope, DefinitionParameters, MviFragment<MapAreasModel.ViewState, MapAreasIntent.Action>> {

    /**
     * The caller must pass the Bundle as the first definition parameter. A new fragment is built
     * on every call, and the scope is not used.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MviFragment<MapAreasModel.ViewState, MapAreasIntent.Action> =
        parameters.component1<Bundle>().let { arguments ->
            MapAreasView().apply { this.arguments = arguments }
        }
}
