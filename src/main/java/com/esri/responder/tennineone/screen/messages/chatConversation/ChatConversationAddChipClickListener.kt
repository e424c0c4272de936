/*
 * Handles a tap on a recipient chip: it removes that chip from the recipient search chip group and
 * asks the conversation view to drop the matching participant.
 */
package com.esri.responder.tennineone.screen.messages.chatConversation

import android.view.View
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.google.android.material.chip.ChipGroup

internal class ChatConversationAddChipClickListener(
    private val nameNotNull: String,
    private val chatConversationView: ChatConversationView,
    private val team: Team?,
    private val member: Member?
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Removes the clicked view itself, so this listener must sit on the chip that stands for
        // this team or member.
        chatConversationView.requireView()
            .findViewById<ChipGroup>(R.id.chat_conversation_to_recipient_header_search_chipGroup)
            .removeView(view)
        // Team and member are passed exactly as held, and either may be null.
        chatConversationView.performAction(
            ChatConversationIntent.Action.RemoveParticipant(team, member)
        )
    }
}
