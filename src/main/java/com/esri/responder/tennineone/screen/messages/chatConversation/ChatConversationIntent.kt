/*
 * Declares every user action the chat conversation screen can raise as a sealed hierarchy, so a
 * `when` over `Action` can cover each case exhaustively, and carries those actions on a single
 * shared flow.
 */
package com.esri.responder.tennineone.screen.messages.chatConversation

import com.esri.responder.tennineone.architecture.database.entity.common.TeamInfo
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

class ChatConversationIntent : MviIntent<ChatConversationIntent.Action> {
    sealed class Action : MviIntent.Action {
        class SendChat(val message: String, val localFilePaths: Set<String>) : Action()
        /**
         * Only `isCreatePoint` is required; every other field defaults to null, so a caller passes
         * just the chat context it has.
         */
        class CreateSketch(val isCreatePoint: Boolean, val message: String? = null, val localFilePaths: Set<String>? = null, val missionId: String? = null, val conversationKey : String? = null, val messageUserNames: Set<String>? = null, val messageTeamInfo: Set<TeamInfo>? = null) : Action()
        class SendChatAgain(val message: Message) : Action()
        class FilterByName(val searchTerm: String) : Action()
        /**
         * All three fields default to null, so one action may carry a search term, a team, a
         * member, or any mix of them.
         */
        class AddParticipant(val searchTerm: String? = null, val team: Team? = null, val member: Member? = null) : Action()
        class RemoveParticipant(val team: Team? = null, val member: Member? = null) : Action()
        class UpdateParticipants(val teamInfos: List<TeamInfo>, val memberUserNames: List<String>) : Action()
        class ShowSelectView(val missionId: String? = null, val teams: List<Team>? = null, val members: List<Member>? = null) : Action()
        /**
         * Unlike `ShowSelectView`, all three fields are required and non-null here.
         */
        class ShowFullChatView(val missionId: String, val teams: List<Team>, val members: List<Member>) : Action()
        class ShowChatPreview(val fromSelectionView: Boolean = false) : Action()
        object ClearFilter : Action()
    }

    /**
     * With the default replay of zero, an action emitted while nothing is collecting is dropped
     * and never reaches a later collector.
     */
    override val intentActionStream = MutableSharedFlow<Action>()
}
