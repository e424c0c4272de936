package com.esri.responder.tennineone.screen.messages.chatConversation

internal class ChatConversationOnStart(val chatConversationView: ChatConversationView) {

    /**
     * Suspends while collecting, and each emitted value goes to AddAttachmentsCollector.
     */
    suspend fun collectAttachments() {
        chatConversationView.addAttachmentsResult.collect(AddAttachmentsCollector(this))
    }
}
