/*
 * Koin definition that builds a MissionListModel from the database mediator, the session info
 * repository and the network mediator, all resolved from the container.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.screen.missionList.MissionListIntent
import com.esri.responder.tennineone.screen.missionList.MissionListModel
import org.koin.core.definition.Definition

/**
 * All three are looked up by type with no qualifier, so each needs a default binding, and they are
 * passed in the constructor's positional order.
 */
val MissionListModelDefinition: Definition<MviModel<MissionListModel.ViewState, MissionListIntent.Action>> = {
    MissionListModel(
        get<ResponderDatabaseMediator>(),
        get<ResponderSessionInfoRepository>(),
        get<ResponderNetworkMediator>()
    )
}
