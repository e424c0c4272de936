/*
 * Provides the argument-free navigation action from the member details screen to the chat
 * conversation screen.
 */
package com.esri.responder.tennineone.screen.missionOverview.memberDetails

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.esri.responder.tennineone.R

class MemberDetailsViewDirections private constructor() {
  companion object {
    fun actionMemberDetailsViewToChatConversationView(): NavDirections =
        ActionOnlyNavDirections(R.id.action_memberDetailsView_to_chatConversationView)
  }
}
