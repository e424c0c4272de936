/*
 * Collects the view's attachment-result flow with an AddAttachmentsCollector that reaches the view
 * through this object, suspending while collection runs.
 */
package com.esri.responder.tennineone.screen.messages.chatConversation

import kotlinx.coroutines.InternalCoroutinesApi

internal class ChatConversationOnStart(val chatConversationView: ChatConversationView) {

    @OptIn(InternalCoroutinesApi::class)
    suspend fun collectAttachments() {
        chatConversationView.addAttachmentsResult.collect(AddAttachmentsCollector(this))
    }
}
