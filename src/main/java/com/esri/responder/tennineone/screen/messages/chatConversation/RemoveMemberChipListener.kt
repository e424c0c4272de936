/*
 * Handles a click on a member's recipient chip: it removes that chip from the header chip group,
 * then asks the conversation view to drop the member from the participants.
 */
package com.esri.responder.tennineone.screen.messages.chatConversation

import android.view.View
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.google.android.material.chip.ChipGroup

internal class RemoveMemberChipListener(
    private val chatView: ChatConversationView,
    private val member: Member,
) : View.OnClickListener {

    override fun onClick(chip: View?) {
        chatView.requireView()
            .findViewById<ChipGroup>(R.id.chat_conversation_to_recipient_header_search_chipGroup)
            .removeView(chip)
        // The chip is removed from the layout first. Changing the participant list is left to the
        // view, which receives it as a RemoveParticipant action.
        chatView.performAction(
            ChatConversationIntent.Action.RemoveParticipant(
                member = member
            )
        )
    }
}
