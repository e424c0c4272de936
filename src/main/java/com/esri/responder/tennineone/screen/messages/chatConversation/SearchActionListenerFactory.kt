/*
 * Makes the editor-action listener for the recipient search field, where Done or Enter adds a
 * participant by the typed search term.
 */
package com.esri.responder.tennineone.screen.messages.chatConversation

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

internal class SearchActionListenerFactory(private val chatConversationView: ChatConversationView) :
    Function0<TextView.OnEditorActionListener> {

    override fun invoke(): TextView.OnEditorActionListener {
        // The event is null for plain IME actions, so Enter is checked through a safe call.
        return TextView.OnEditorActionListener { view, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                // Blank input adds nothing, but the key still counts as handled; for example,
                // Enter on "  " returns true with no action.
                if (view.text.isNullOrBlank().not()) {
                    chatConversationView.performAction(
                        ChatConversationIntent.Action.AddParticipant(
                            searchTerm = view.editableText.toString()
                        )
                    )
                }
                true
            } else {
                // Any other action is left unhandled so default processing continues.
                false
            }
        }
    }

}
