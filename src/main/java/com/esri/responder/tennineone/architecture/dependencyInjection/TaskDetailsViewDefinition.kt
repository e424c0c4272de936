/*
 * Creates the task details fragment for Koin and gives it the caller's Bundle as its fragment
 * arguments.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.screen.task.taskDetails.TaskDetailsIntent
import com.esri.responder.tennineone.screen.task.taskDetails.TaskDetailsModel
import com.esri.responder.tennineone.screen.task.taskDetails.TaskDetailsView

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin MVI definition for the [TaskDetailsView].
 */
internal object TaskDetailsViewDefinition : (Scope, DefinitionParameters) -> MviFragment<TaskDetailsModel.ViewState, TaskDetailsIntent.Action> {
    /**
     * Only the first definition parameter is read, and any further ones are ignored. Its type is
     * inferred from the fragment's arguments property.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) =
        TaskDetailsView().apply { arguments = parameters.component1() } // Assign the Bundle arguments to the view
}
