/*
 * Builds the task details model for Koin from two Strings supplied by the caller, plus a session
 * info repository and two mediators taken from the scope.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.screen.task.taskDetails.TaskDetailsIntent
import com.esri.responder.tennineone.screen.task.taskDetails.TaskDetailsModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin MVI definition for the [TaskDetailsModel].
 */
internal object TaskDetailsModelDefinition : (Scope, DefinitionParameters) -> MviModel<TaskDetailsModel.ViewState, TaskDetailsIntent.Action> {
    /**
     * Definition parameters are read by position: the first String goes to the first constructor
     * argument and the second to the next. Callers must pass them in that order, because swapping
     * them still compiles.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = TaskDetailsModel(
        parameters.component1<String>(),
        parameters.component2<String>(),
        scope.get<ResponderSessionInfoRepository>(),
        scope.get<ResponderDatabaseMediator>(),
        scope.get<ResponderNetworkMediator>()
    )
}
