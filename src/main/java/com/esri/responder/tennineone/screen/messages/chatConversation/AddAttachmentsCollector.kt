/*
 * Turns a set of picked file paths into local attachments for the current mission and shows them
 * in the chat's pending-attachment list. For each non-null emission, it reads the mission id from
 * the screen arguments, maps every path through toLocalAttachment, and resets the shared result to
 * null. Then, on the UI dispatcher, it adds the attachments and recomputes whether sending is
 * allowed.
 */
package com.esri.responder.tennineone.screen.messages.chatConversation

import android.widget.EditText
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import com.esri.responder.tennineone.common.util.toLocalAttachment
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import java.io.File

internal class AddAttachmentsCollector(private val onStart: ChatConversationOnStart) :
    FlowCollector<Set<String>?> {

    override suspend fun emit(value: Set<String>?) {
        // Null means nothing is pending, including the null this collector writes back itself
        // below.
        if (value == null) return
        val missionId = getRequiredScreenArgs(
            onStart.chatConversationView.arguments,
            Screen.Args.MISSION_ID
        )
        val newAttachments =
            value.map { path ->
                File(path).toLocalAttachment(missionId)
            }
        // Clears the shared result so this batch counts as consumed; the resulting null is dropped
        // by the early return.
        onStart.chatConversationView.addAttachmentsResult.emit(null)
        // View lookups and adapter changes must run on the UI dispatcher.
        withContext(CoroutineDispatchers.UI) {
            // Attachments are added before the check below so itemCount includes them; for
            // example, blank text plus one new file gives itemCount 1, leaving toolbar visibility
            // to decide.
            onStart.chatConversationView.newChatAttachmentAdapter.addAttachments(
                newAttachments
            )
            // Sending needs text or an attachment, and a visible participant toolbar
            onStart.chatConversationView.requireView()
                .findViewById<ImageButton>(R.id.chat_send_message_send_button).isEnabled =
                (onStart.chatConversationView.requireView()
                    .findViewById<EditText>(R.id.chat_send_message_editText).text.isNotBlank() || onStart.chatConversationView.newChatAttachmentAdapter.itemCount > 0) && onStart.chatConversationView.requireView()
                    .findViewById<ConstraintLayout>(R.id.chat_conversation_toolbar_participant_layout).isVisible
        }
    }

}
