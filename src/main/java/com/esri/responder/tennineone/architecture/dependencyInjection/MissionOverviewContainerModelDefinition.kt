/*
 * Koin definition that takes a mission UID string from the requester's parameters and builds a
 * MissionOverviewContainerModel for that mission.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.missionOverview.MissionOverViewContainerIntent
import com.esri.responder.tennineone.screen.missionOverview.MissionOverviewContainerModel
import org.koin.core.definition.Definition

/**
 * The UID is read by position as the first parameter, so callers must pass it.
 */
val MissionOverviewContainerModelDefinition: Definition<MviModel<MissionOverviewContainerModel.ViewState, MissionOverViewContainerIntent.Action>> = {
    it.component1<String>().let { missionUID ->
        MissionOverviewContainerModel(missionUID)
    }
}
