/*
 * Property delegate that, each time the mission's teams and members are replaced, copies them into
 * the view state and recomputes the chat participants.
 */
package com.esri.responder.tennineone.screen.messages.chatConversation

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class MissionTeamsAndMembersObserver(
    initialValue: ChatConversationModel.MissionTeamsAndMembers,
    private val model: ChatConversationModel
) : ObservableProperty<ChatConversationModel.MissionTeamsAndMembers>(initialValue) {
    override fun afterChange(
        property: KProperty<*>,
        oldValue: ChatConversationModel.MissionTeamsAndMembers,
        newValue: ChatConversationModel.MissionTeamsAndMembers
    ) {
        model.viewState =
            if (model.viewState.action is ChatConversationIntent.Action.ShowFullChatView) {
                model.reduceChatParticipants(model.viewState.copy(allTeamsAndMembers = newValue))
            } else {
                model.reduceFilter(
                    model.reduceChatParticipants(model.viewState.copy(allTeamsAndMembers = newValue)),
                    model.filter
                )
            }
    }
}
