/*
 * Gives the container a factory for the splash intent; it ignores the scope and parameters and
 * returns a new SplashIntent on each call.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.splash.SplashIntent

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SplashIntentDefinition :
    (Scope, DefinitionParameters) -> MviIntent<SplashIntent.Action> {

    override fun invoke(
        scope: Scope,
        it: DefinitionParameters
    ): MviIntent<SplashIntent.Action> = SplashIntent()

}
