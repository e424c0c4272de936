/*
 * Builds the multi-item details fragment for Koin. The provider object is itself the factory
 * function: it takes the resolution scope and the lookup parameters, and returns a new view.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.multiItemDetails.MultiItemDetailsIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.multiItemDetails.MultiItemDetailsModel
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.multiItemDetails.MultiItemDetailsView
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MultiItemDetailsFragmentProvider
    : (Scope, DefinitionParameters) -> MviFragment<MultiItemDetailsModel.ViewState, MultiItemDetailsIntent.Action> {
    // The first lookup parameter becomes the fragment's arguments, so callers must pass it first.
    // The scope is not used.
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): MviFragment<MultiItemDetailsModel.ViewState, MultiItemDetailsIntent.Action> =
            MultiItemDetailsView().apply { arguments = definitionParameters.component1() }
}
