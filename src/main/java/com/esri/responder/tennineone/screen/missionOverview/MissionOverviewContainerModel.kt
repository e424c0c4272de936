package com.esri.responder.tennineone.screen.missionOverview

import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.common.coroutine.ParentJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The overview of one mission: the sub-screens shown as its tabs, each opened with the mission id.
 */
class MissionOverviewContainerModel(
    missionUID: String
) : MviModel<MissionOverviewContainerModel.ViewState, MissionOverViewContainerIntent.Action> {

    data class ViewState(
        val missionId: String,
        val tabs: List<Screen> = listOf(
            Screen.MISSION_DETAILS,
            Screen.MISSION_MEMBERS_AND_TEAMS,
            Screen.MISSION_MATERIALS,
            Screen.MISSION_MAP_AREAS
        )
    ) : MviModel.ViewState

    override var parentJob: ParentJob = ParentJob()

    override val viewStateStream = MutableStateFlow(ViewState(missionUID))

    /**
     * The intent has no action: switching tabs is the view's own business.
     */
    override fun observeActions(flow: Flow<MissionOverViewContainerIntent.Action>) = Unit
}
