/*
 * Koin definition factory that builds a new MapAreasIntent on each call; it reads nothing from the
 * scope or the definition parameters, so the intent has no injected dependencies.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.missionOverview.mapAreas.MapAreasIntent

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MapAreasIntentFactory : Function2<Scope, DefinitionParameters, MviIntent<MapAreasIntent.Action>> {
    override fun invoke(scope: Scope, it: DefinitionParameters): MviIntent<MapAreasIntent.Action> = MapAreasIntent()
}
