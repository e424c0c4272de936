/*
 * The actions the task list sends to its model: ViewTask opens one task, and Refresh, which
 * carries no data, reloads the mission's tasks.
 */
package com.esri.responder.tennineone.screen.task.taskList

import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

class TaskListIntent : MviIntent<TaskListIntent.Action> {

    override val intentActionStream = MutableSharedFlow<Action>()

    sealed class Action : MviIntent.Action {
        class ViewTask(val task: Task) : Action()
        object Refresh : Action()
    }
}
