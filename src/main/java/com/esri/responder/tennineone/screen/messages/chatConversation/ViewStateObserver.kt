/*
 * Property delegate that calls the model's sendViewState after every assignment of the view state,
 * even when the new value equals the old one.
 */
package com.esri.responder.tennineone.screen.messages.chatConversation

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class ViewStateObserver(
    initialValue: ChatConversationModel.ViewState,
    private val model: ChatConversationModel
) : ObservableProperty<ChatConversationModel.ViewState>(initialValue) {
    override fun afterChange(
        property: KProperty<*>,
        oldValue: ChatConversationModel.ViewState,
        newValue: ChatConversationModel.ViewState
    ) {
        model.sendViewState()
    }
}
