/*
 * Declares the user actions of the chat details screen and the shared flow through which they are
 * emitted as intent actions.
 */
package com.esri.responder.tennineone.screen.messages.chatDetails

import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

class ChatDetailsIntent : MviIntent<ChatDetailsIntent.Action> {

    /**
     * Has no replay or buffer, so an action emitted while nothing collects is not kept.
     */
    override val intentActionStream = MutableSharedFlow<Action>()

    sealed class Action : MviIntent.Action {

        class ViewTeamMembers(val team: Team) : Action()

        class ViewMemberDetails(val member: Member) : Action()

        class ClearFilter : Action()
    }
}
