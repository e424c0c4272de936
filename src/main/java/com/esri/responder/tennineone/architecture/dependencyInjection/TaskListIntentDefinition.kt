/*
 * Gives Koin a builder function that creates the task list intent, typed as an MVI intent over its
 * actions.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.task.taskList.TaskListIntent

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin MVI definition for the [TaskListIntent].
 */
internal object TaskListIntentDefinition : (Scope, DefinitionParameters) -> MviIntent<TaskListIntent.Action> {
    /**
     * Takes no input; each call builds a new intent.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = TaskListIntent()
}
