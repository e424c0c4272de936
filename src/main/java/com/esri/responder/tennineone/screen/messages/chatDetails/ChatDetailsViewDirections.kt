/*
 * Exposes, through a holder that cannot be instantiated, the argument-free navigation action from
 * chat details to member details.
 */
package com.esri.responder.tennineone.screen.messages.chatDetails

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.esri.responder.tennineone.R

class ChatDetailsViewDirections private constructor() {
    companion object {
        fun actionChatDetailsViewToMemberDetailsView(): NavDirections = ActionOnlyNavDirections(R.id.action_chatDetailsView_to_memberDetailsView)
    }
}
