/*
 * Builds the geomessage creation model from four caller-supplied definition parameters, three
 * services resolved from the container scope, and one more caller parameter. Each scoped service
 * is resolved by the type that the model's constructor expects at that position.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.createGeomessage.CreateGeomessageIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.createGeomessage.CreateGeomessageModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Parameter order differs from constructor order. For example, parameters (a, true, b, s1, s2)
 * yield a model built from a, b, s1, s2, then the three scoped services, then true.
 */
internal object CreateGeomessageModelDefinition :
    (Scope, DefinitionParameters) -> MviModel<CreateGeomessageModel.ViewState, CreateGeomessageIntent.Action> {

    // Parameters: (String, Boolean, String, Set, Set); the Boolean goes last to the model.
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): MviModel<CreateGeomessageModel.ViewState, CreateGeomessageIntent.Action> =
        CreateGeomessageModel(
            parameters.component1(),
            parameters.component3(),
            parameters.component4(),
            parameters.component5(),
            scope.get(),
            scope.get(),
            scope.get(),
            parameters.component2()
        )

}
