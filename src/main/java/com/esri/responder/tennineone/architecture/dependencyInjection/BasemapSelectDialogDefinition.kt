/*
 * Registers how the dependency container builds the basemap selection bottom sheet. On each call
 * it creates a new BasemapSelectView, sets its arguments from the caller's first definition
 * parameter, and returns it typed as an MVI bottom sheet dialog over that screen's view state and
 * actions.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.impl.MviBottomSheetDialog
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.basemapSelect.BasemapSelectIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.basemapSelect.BasemapSelectModel
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.basemapSelect.BasemapSelectView

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object BasemapSelectDialogDefinition :
    (Scope, DefinitionParameters) -> MviBottomSheetDialog<BasemapSelectModel.ViewState, BasemapSelectIntent.Action> {

    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): MviBottomSheetDialog<BasemapSelectModel.ViewState, BasemapSelectIntent.Action> = BasemapSelectView().apply {
        // Whatever the caller passes first when requesting the dialog becomes its arguments, cast
        // to that property's type, so the dialog's inputs travel only through this first
        // parameter.
        arguments = parameters.component1()
    }

}
