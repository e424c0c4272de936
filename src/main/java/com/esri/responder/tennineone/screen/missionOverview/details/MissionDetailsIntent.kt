package com.esri.responder.tennineone.screen.missionOverview.details

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * The mission details only show the mission: the user has no action on them.
 */
class MissionDetailsIntent : MviIntent<MissionDetailsIntent.Action> {
    override val intentActionStream = MutableSharedFlow<Action>()

    sealed class Action : MviIntent.Action
}
