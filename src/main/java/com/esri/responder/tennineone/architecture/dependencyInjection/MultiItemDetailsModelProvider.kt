/*
 * Builds the multi-item details model for Koin from two values supplied by the caller and two
 * services taken from the scope. The parameters are read by position, so a lookup must pass a
 * String first and the selected items second.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.multiItemDetails.MultiItemDetailsIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.multiItemDetails.MultiItemDetailsModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MultiItemDetailsModelProvider
    : (Scope, DefinitionParameters) -> MviModel<MultiItemDetailsModel.ViewState, MultiItemDetailsIntent.Action> {
    // The order of arguments follows the model constructor: database mediator, then session
    // repository. This is the reverse of the order the report form model takes.
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): MviModel<MultiItemDetailsModel.ViewState, MultiItemDetailsIntent.Action>
            = MultiItemDetailsModel(
            definitionParameters.component1<String>(),
            definitionParameters.component2<MultiItemDetailsModel.SelectedItems>(),
            scope.get<ResponderDatabaseMediator>(),
            scope.get<ResponderSessionInfoRepository>()
    )
}
