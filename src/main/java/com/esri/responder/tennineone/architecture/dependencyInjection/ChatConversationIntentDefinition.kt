/*
 * Supplies the chat conversation screen's intent to Koin: as a Function2 of scope and parameters
 * it fits Koin's definition lambda type, and each call returns a new ChatConversationIntent.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.messages.chatConversation.ChatConversationIntent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * [Scope] definition of the [MviIntent] for application specific [ChatConversationIntent].
 *
 * @see [ChatConversationIntent]
 */
internal object ChatConversationIntentDefinition : Function2<Scope, DefinitionParameters, MviIntent<ChatConversationIntent.Action>> {
    /**
     * Reads nothing from the scope or the parameters, so callers can resolve it with no
     * parameters.
     */
    override fun invoke(scope: Scope, it: DefinitionParameters): MviIntent<ChatConversationIntent.Action> {
        return ChatConversationIntent()
    }
}
