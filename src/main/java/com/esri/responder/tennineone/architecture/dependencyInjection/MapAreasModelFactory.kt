/*
 * Builds a MapAreasModel for Koin by resolving four collaborators from the given scope: the
 * database mediator, session info repository, network mediator and file transfer mediator.
 * Definition parameters are ignored, so every input comes from scope bindings.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.screen.missionOverview.mapAreas.MapAreasIntent
import com.esri.responder.tennineone.screen.missionOverview.mapAreas.MapAreasModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MapAreasModelFactory : Function2<Scope, DefinitionParameters, MviModel<MapAreasModel.ViewState, MapAreasIntent.Action>> {

    /**
     * The arguments are passed by position, so their order must match MapAreasModel's constructor.
     * Each scope.get resolves its type from the Koin definitions when the model is created.
     */
    override fun invoke(scope: Scope, it: DefinitionParameters): MviModel<MapAreasModel.ViewState, MapAreasIntent.Action> = MapAreasModel(
        scope.get<ResponderDatabaseMediator>(),
        scope.get<ResponderSessionInfoRepository>(),
        scope.get<ResponderNetworkMediator>(),
        scope.get<ResponderFileTransferMediator>()
    )
}
