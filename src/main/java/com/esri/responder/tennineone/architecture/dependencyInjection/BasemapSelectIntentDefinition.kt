/*
 * Gives the container a factory for the basemap selection intent. It ignores both the scope and
 * the parameters and returns a new BasemapSelectIntent on every call, exposed only as an MVI
 * intent over that screen's actions.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.basemapSelect.BasemapSelectIntent

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object BasemapSelectIntentDefinition :
    (Scope, DefinitionParameters) -> MviIntent<BasemapSelectIntent.Action> {

    override fun invoke(
        scope: Scope,
        it: DefinitionParameters
    ): MviIntent<BasemapSelectIntent.Action> = BasemapSelectIntent()

}
