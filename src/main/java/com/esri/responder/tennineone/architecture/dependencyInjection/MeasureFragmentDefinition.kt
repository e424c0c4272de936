/*
 * Registers how the container builds the measure fragment. On each call it creates a new
 * MeasureView, attaches the caller's first definition parameter as its arguments, and returns it
 * typed as an MVI fragment over the measure view state and actions.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.measure.MeasureIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.measure.MeasureModel
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.measure.MeasureView

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MeasureFragmentDefinition :
    (Scope, DefinitionParameters) -> MviFragment<MeasureModel.ViewState, MeasureIntent.Action> {

    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): MviFragment<MeasureModel.ViewState, MeasureIntent.Action> =
        MeasureView().apply {
            // The first parameter is cast to the arguments property's type; no other parameter is
            // read.
            arguments = parameters.component1()
        }

}
