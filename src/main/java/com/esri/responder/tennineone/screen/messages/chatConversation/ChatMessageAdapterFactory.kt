/*
 * Builds the chat message adapter. A resend request becomes a SendChatAgain action, a sketch
 * request opens that message's sketch through the view, and any data change scrolls to the last
 * message.
 */
package com.esri.responder.tennineone.screen.messages.chatConversation

import com.esri.responder.tennineone.common.view.recyclerView.BaseAdapterDataObserver

internal class ChatMessageAdapterFactory(private val chatConversationView: ChatConversationView) :
    Function0<ChatMessageAdapter> {

    override fun invoke() =
        ChatMessageAdapter(
            {
                chatConversationView.performAction(
                    ChatConversationIntent.Action.SendChatAgain(message = it)
                )
            },
            {
                chatConversationView.showSketch(message = it)
            }
        ).apply {
            // Each invocation creates a new adapter with its own observer, so every list change on
            // that adapter triggers the scroll.
            registerAdapterDataObserver(
                BaseAdapterDataObserver(
                    onDataChanged = {
                        chatConversationView.smoothScrollLastMessage()
                    }
                )
            )
        }

}
