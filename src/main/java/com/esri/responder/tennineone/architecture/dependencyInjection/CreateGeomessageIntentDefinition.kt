/*
 * Gives the container a factory for the geomessage creation intent. It ignores the scope and
 * parameters and returns a fresh CreateGeomessageIntent on every call, typed as an MVI intent over
 * that screen's actions.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.createGeomessage.CreateGeomessageIntent

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CreateGeomessageIntentDefinition :
    (Scope, DefinitionParameters) -> MviIntent<CreateGeomessageIntent.Action> {

    override fun invoke(
        scope: Scope,
        it: DefinitionParameters
    ): MviIntent<CreateGeomessageIntent.Action> = CreateGeomessageIntent()

}
