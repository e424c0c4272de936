/*
 * Creates the recipient picker adapter with presence hidden. Tapping a team or a member sends an
 * AddParticipant action that carries only the tapped item, leaving the other argument unset.
 */
package com.esri.responder.tennineone.screen.messages.chatConversation

import com.esri.responder.tennineone.common.view.recyclerView.MembersAndTeamsAdapter

internal class MembersAndTeamsAdapterFactory(private val chatConversationView: ChatConversationView) :
    Function0<MembersAndTeamsAdapter> {

    override fun invoke(): MembersAndTeamsAdapter {
        // Every call builds a fresh adapter; no state is shared between instances.
        return MembersAndTeamsAdapter(
            showPresence = false,
            onTeamClicked = {
                chatConversationView.performAction(
                    ChatConversationIntent.Action.AddParticipant(
                        team = it
                    )
                )
            },
            onMemberClicked = {
                chatConversationView.performAction(
                    ChatConversationIntent.Action.AddParticipant(
                        member = it
                    )
                )
            }
        )
    }

}
