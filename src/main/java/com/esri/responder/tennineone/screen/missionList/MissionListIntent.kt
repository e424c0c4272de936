/*
 * Declares the two actions the mission list screen emits, opening one mission or refreshing, and
 * the shared flow they travel through.
 */
package com.esri.responder.tennineone.screen.missionList

import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.mvi.MviIntent

import kotlinx.coroutines.flow.MutableSharedFlow

class MissionListIntent : MviIntent<MissionListIntent.Action> {

    /**
     * With default settings there is no replay and no buffer, so emit waits for collectors and an
     * action sent with none subscribed is lost.
     */
    override val intentActionStream = MutableSharedFlow<Action>()

    sealed class Action : MviIntent.Action {
        class ViewMission(val mission: Mission): Action()
        object Refresh: Action()
    }
}
