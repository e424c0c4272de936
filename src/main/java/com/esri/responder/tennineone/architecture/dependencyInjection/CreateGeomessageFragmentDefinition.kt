/*
 * Registers how the container builds the geomessage creation fragment. On each call it creates a
 * new CreateGeomessageView, sets its arguments from the caller's first definition parameter, and
 * returns it typed as an MVI fragment over that screen's view state and actions.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.createGeomessage.CreateGeomessageIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.createGeomessage.CreateGeomessageModel
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.createGeomessage.CreateGeomessageView

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CreateGeomessageFragmentDefinition :
    (Scope, DefinitionParameters) -> MviFragment<CreateGeomessageModel.ViewState, CreateGeomessageIntent.Action> {

    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): MviFragment<CreateGeomessageModel.ViewState, CreateGeomessageIntent.Action> = CreateGeomessageView().apply {
        // The first definition parameter is cast to the arguments property's type, so whoever
        // requests the fragment must pass its arguments first.
        arguments = parameters.component1()
    }

}
