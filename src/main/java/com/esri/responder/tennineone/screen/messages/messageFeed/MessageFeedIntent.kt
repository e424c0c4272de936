/*
 * Defines the three user actions of the message feed screen, which are emitted on a shared flow
 * required by the MviIntent contract.
 */
package com.esri.responder.tennineone.screen.messages.messageFeed

import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

class MessageFeedIntent : MviIntent<MessageFeedIntent.Action> {
    sealed class Action : MviIntent.Action {
        class ViewMessage(val message: Message) : Action()
        object MarkAllAsRead : Action()
        object CreateNewChatConversation : Action()
    }

    /**
     * With default settings there is no replay or buffer, so an action emitted while nothing
     * collects is lost.
     */
    override val intentActionStream = MutableSharedFlow<Action>()
}
