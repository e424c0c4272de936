/*
 * Creates the task list fragment for Koin and passes the caller's Bundle to it as its fragment
 * arguments.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.screen.task.taskList.TaskListIntent
import com.esri.responder.tennineone.screen.task.taskList.TaskListModel
import com.esri.responder.tennineone.screen.task.taskList.TaskListView

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin MVI definition for the [TaskListView].
 */
internal object TaskListViewDefinition : (Scope, DefinitionParameters) -> MviFragment<TaskListModel.ViewState, TaskListIntent.Action> {
    /**
     * The first definition parameter becomes the arguments. The scope is not used, since this view
     * gets no injected dependencies here.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) =
        TaskListView().apply { arguments = parameters.component1() } // Assign the Bundle arguments to the view
}
