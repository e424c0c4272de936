/*
 * Collects the picked attachment paths from the view's shared result flow and turns each path into
 * a local attachment for the screen's mission. It then clears the pending result and, on the UI
 * dispatcher, adds the attachments to the adapter and refreshes the send button. The button is
 * enabled when there is non-blank text, at least one attachment, or a sketch.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.createGeomessage

import android.widget.EditText
import android.widget.ImageButton
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import com.esri.responder.tennineone.common.util.toLocalAttachment
import java.io.File
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.withContext

internal class OnStartCollector(private val view: CreateGeomessageView) {

    suspend fun collectAttachments() = view.addAttachmentsResult.collect { results ->
        results ?: return@collect
        val missionId = view.arguments.getRequiredScreenArgs(Screen.Args.MISSION_ID)
        val newAttachments = results.map {
            File(it).toLocalAttachment(missionId)
        }
        // Clear the pending result so it is only handled once
        view.addAttachmentsResult.emit(null)

        // The adapter and view changes must run on the UI dispatcher, while the file mapping above
        // runs in the collector's own context.
        withContext(CoroutineDispatchers.UI) {
            view.newChatAttachmentAdapter.addAttachments(newAttachments)
            // view.view!! requires the fragment's view to exist when results arrive; otherwise
            // this line throws.
            val sendButton = view.view!!.findViewById<ImageButton>(R.id.chat_send_message_send_button)
            val messageEditText = view.view!!.findViewById<EditText>(R.id.chat_send_message_editText)
            sendButton.isEnabled = messageEditText.text.isNotBlank()
                    || view.newChatAttachmentAdapter.itemCount > 0
                    || view.geomessageCreateListener.hasSketch()
        }
    }

}
