/*
 * Gives Koin a builder function that creates the task details intent, typed as an MVI intent over
 * its actions.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.task.taskDetails.TaskDetailsIntent

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin MVI definition for the [TaskDetailsIntent].
 */
internal object TaskDetailsIntentDefinition : (Scope, DefinitionParameters) -> MviIntent<TaskDetailsIntent.Action> {
    /**
     * Scope and parameters go unused; each call yields a new intent.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = TaskDetailsIntent()
}
