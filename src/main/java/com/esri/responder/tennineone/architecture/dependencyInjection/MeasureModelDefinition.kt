/*
 * Gives the container a factory for the measure model, combining one caller-supplied value with a
 * service taken from the scope and returning the result as an MVI model.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.measure.MeasureIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.measure.MeasureModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MeasureModelDefinition :
    (Scope, DefinitionParameters) -> MviModel<MeasureModel.ViewState, MeasureIntent.Action> {

    /**
     * The first definition parameter fills the model's first constructor slot. The database
     * mediator is not passed by the caller but resolved from the scope by the type the constructor
     * expects.
     */
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): MviModel<MeasureModel.ViewState, MeasureIntent.Action> =
        MeasureModel(
            parameters.component1(),
            responderDatabaseMediator = scope.get()
        )

}
