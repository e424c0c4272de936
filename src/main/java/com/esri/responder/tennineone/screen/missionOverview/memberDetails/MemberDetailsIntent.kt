/*
 * Actions of the member details screen: show the member's map location, or chat with the member.
 * Neither action carries any data.
 */
package com.esri.responder.tennineone.screen.missionOverview.memberDetails

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

class MemberDetailsIntent : MviIntent<MemberDetailsIntent.Action> {
    override val intentActionStream = MutableSharedFlow<Action>()

    sealed class Action : MviIntent.Action {
        object ViewMemberMapLocation : Action()
        object ChatMember : Action()
    }
}
