/*
 * Property delegate that rebuilds the model's view state through reduceFilter each time the filter
 * text is assigned.
 */
package com.esri.responder.tennineone.screen.messages.chatConversation

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class FilterObserver(
    initialValue: String,
    private val model: ChatConversationModel
) : ObservableProperty<String>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        // A non-blank filter first sets the state's action to FilterByName carrying that text; a
        // blank filter reduces the current state as is, so its existing action is kept.
        model.viewState = if (newValue.isBlank()) {
            model.reduceFilter(model.viewState, newValue)
        } else {
            model.reduceFilter(
                model.viewState.copy(action = ChatConversationIntent.Action.FilterByName(newValue)),
                newValue
            )
        }
    }
}
