/*
 * Declares the actions the multi-item details screen can raise, each carrying the chosen mission
 * detail item, for the model to collect.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.multiItemDetails

import com.esri.responder.tennineone.architecture.mvi.MviIntent

import kotlinx.coroutines.flow.MutableSharedFlow

class MultiItemDetailsIntent : MviIntent<MultiItemDetailsIntent.Action> {
    /**
     * Default shared flow with no replay, so an action emitted while nothing collects is lost.
     */
    override val intentActionStream = MutableSharedFlow<Action>()

    sealed class Action : MviIntent.Action {
        class ViewMissionItemDetail(val item: MultiItemDetailsModel.MissionDetailItem) : Action()
        class ShowChat(val item: MultiItemDetailsModel.MissionDetailItem) : Action()
    }
}
