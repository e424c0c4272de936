/*
 * Gives Koin a builder function that creates the placeholder intent, typed as an MVI intent over
 * its actions.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.placeHolder.PlaceholderIntent

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin MVI definition for the [PlaceholderIntent].
 */
internal object PlaceholderIntentDefinition : (Scope, DefinitionParameters) -> MviIntent<PlaceholderIntent.Action> {
    /**
     * Needs nothing from scope or parameters; each call returns a new intent.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = PlaceholderIntent()
}
