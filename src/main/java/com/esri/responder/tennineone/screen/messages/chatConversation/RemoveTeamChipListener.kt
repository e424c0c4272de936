/*
 * Team counterpart of the member chip listener: the clicked chip leaves the recipient chip group,
 * and a RemoveParticipant action naming the team goes to the view.
 */
package com.esri.responder.tennineone.screen.messages.chatConversation

import android.view.View
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.google.android.material.chip.ChipGroup

internal class RemoveTeamChipListener(
    private val chatView: ChatConversationView,
    private val team: Team,
) : View.OnClickListener {
    override fun onClick(chip: View?) {
        // The view passed to onClick is the chip that gets removed, so this listener must sit on
        // that team's own chip.
        chatView.requireView()
            .findViewById<ChipGroup>(R.id.chat_conversation_to_recipient_header_search_chipGroup)
            .removeView(chip)
        chatView.performAction(
            ChatConversationIntent.Action.RemoveParticipant(team = team)
        )
    }
}
