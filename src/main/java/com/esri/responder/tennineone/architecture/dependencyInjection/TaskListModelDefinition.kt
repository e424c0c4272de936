/*
 * Builds the task list model for Koin from one String supplied by the caller and the database and
 * network mediators taken from the scope.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.screen.task.taskList.TaskListIntent
import com.esri.responder.tennineone.screen.task.taskList.TaskListModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin MVI definition for the [TaskListModel].
 */
internal object TaskListModelDefinition : (Scope, DefinitionParameters) -> MviModel<TaskListModel.ViewState, TaskListIntent.Action> {
    /**
     * The String is read from the first definition parameter. The mediators are looked up by type
     * in this scope, so a missing registration makes creation fail.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = TaskListModel(
        parameters.component1<String>(),
        scope.get<ResponderDatabaseMediator>(),
        scope.get<ResponderNetworkMediator>()
    )
}
