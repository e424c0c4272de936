/*
 * Gives the container a factory for the basemap selection model, typed as an MVI model over that
 * screen's view state and actions. The model's constructor takes no input, so nothing is read from
 * the scope or the definition parameters.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.basemapSelect.BasemapSelectIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.basemapSelect.BasemapSelectModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object BasemapSelectModelDefinition :
    (Scope, DefinitionParameters) -> MviModel<BasemapSelectModel.ViewState, BasemapSelectIntent.Action> {

    override fun invoke(
        scope: Scope,
        it: DefinitionParameters
    ): MviModel<BasemapSelectModel.ViewState, BasemapSelectIntent.Action> = BasemapSelectModel()

}
