/*
 * Collects the mission's message stream from the database and, on each emission, keeps the
 * messages of the current conversation and passes them to the model's view state. Because collect
 * only returns when the flow ends, observe must run in its own coroutine.
 */
package com.esri.responder.tennineone.screen.messages.chatConversation

import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.common.util.syncAttachments
import kotlinx.coroutines.flow.collect

internal class MessagesObserver(private val model: ChatConversationModel) {
    suspend fun observe() {
        // Without a stored conversationKey, getNewChatConversationKey is called again on every
        // emission.
        model.db.messageDao.getAllByMissionIdObservable(model.missionId).collect { allMessagesInMission ->
            val chatConversationKey = model.conversationKey ?: model.getNewChatConversationKey()
            // Keep only messages of this conversation that carry text, a sketch or attachments
            val messages: List<Message> = allMessagesInMission
                .filter {
                    it.chatConversationKey == chatConversationKey &&
                            (!it.chatText.isNullOrBlank() ||
                                    (!it.geomessageSketchJson.isNullOrBlank()
                                            || it.attachments.isNotEmpty()))
                }
                .map { it.syncAttachments() }
            // reduceMessages receives the whole filtered list on each emission, not only what
            // changed.
            model.viewState = model.reduceMessages(model.viewState, messages)
        }
    }
}
