/*
 * Gives the container a factory for the splash model, built entirely from services resolved from
 * the scope, and returns it as an MVI model.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.splash.SplashIntent
import com.esri.responder.tennineone.screen.splash.SplashModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object SplashModelDefinition :
    (Scope, DefinitionParameters) -> MviModel<SplashModel.ViewState, SplashIntent.Action> {

    /**
     * Both mediators are looked up by qualifier, Flic2 and GoTenna, so the container must hold
     * definitions registered under those names; the other two services resolve by type alone.
     */
    override fun invoke(
        scope: Scope,
        it: DefinitionParameters
    ): MviModel<SplashModel.ViewState, SplashIntent.Action> = SplashModel(
        oAuthManger = scope.get(),
        responderSessionInfoRepository = scope.get(),
        flicMediator = scope.get(named("Flic2")),
        gotennaMediator = scope.get(named("GoTenna"))
    )

}
