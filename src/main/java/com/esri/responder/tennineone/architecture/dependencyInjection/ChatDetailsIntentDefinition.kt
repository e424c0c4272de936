/*
 * Supplies the chat details screen's intent to Koin: as a Function2 of scope and parameters it
 * fits Koin's definition type, and each call returns a new ChatDetailsIntent.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.messages.chatDetails.ChatDetailsIntent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * [Scope] definition of the [MviIntent] for application specific [ChatDetailsIntent].
 *
 * @see [ChatDetailsIntent]
 */
internal object ChatDetailsIntentDefinition : Function2<Scope, DefinitionParameters, MviIntent<ChatDetailsIntent.Action>> {
    /**
     * Reads neither the scope nor the parameters, so none need to be passed.
     */
    override fun invoke(scope: Scope, it: DefinitionParameters): MviIntent<ChatDetailsIntent.Action> {
        return ChatDetailsIntent()
    }
}
