/*
 * Supplies a TextWatcher for the recipient search field that turns each finished edit into a
 * filter action on the conversation view.
 */
package com.esri.responder.tennineone.screen.messages.chatConversation

import android.text.Editable
import android.text.TextWatcher

internal class SearchTextWatcherProvider(private val view: ChatConversationView) :
    () -> TextWatcher {
    override fun invoke(): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Null, empty or whitespace-only text clears the filter. Any other text, such as "
                // an", filters by the raw string with its spaces kept.
                if (s.isNullOrBlank()) {
                    view.performAction(ChatConversationIntent.Action.ClearFilter)
                } else {
                    view.performAction(ChatConversationIntent.Action.FilterByName(s.toString()))
                }
            }
        }
    }
}
