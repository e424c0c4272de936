/*
 * Serves the task list from the database while refreshing it from the network. observeActions
 * starts two coroutines, one following the mission's tasks on IO and one handling actions on MVI.
 * It then starts a first refresh at once. Every state change goes through the synchronized reduce.
 */
package com.esri.responder.tennineone.screen.task.taskList

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.TransientValue
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * The mission's tasks, kept current from the database; Refresh fetches them from the portal (which
 * saves them), and ViewTask hands the task to the view to open its details.
 */
class TaskListModel(
    private val missionId: String,
    private val db: ResponderDatabaseMediator,
    private val network: ResponderNetworkMediator
) : MviModel<TaskListModel.ViewState, TaskListIntent.Action> {

    data class ViewState(
        val tasks: List<Task> = emptyList(),
        val isLoading: Boolean = false,
        val viewTask: TransientValue<Task> = TransientValue(),
        val error: TransientValue<Throwable> = TransientValue()
    ) : MviModel.ViewState

    override var parentJob: ParentJob = ParentJob()

    override val viewStateStream = MutableStateFlow(ViewState())

    override fun observeActions(flow: Flow<TaskListIntent.Action>) {
        parentJob.scope(CoroutineDispatchers.IO).launch {
            // Each emission replaces the whole list, so tasks that a refresh saves reach the view
            // this way.
            db.taskDao.getAllByMissionIdObservable(missionId).collect { tasks ->
                reduce { it.copy(tasks = tasks) }
            }
        }
        parentJob.scope(CoroutineDispatchers.MVI).launch {
            flow.collect { action ->
                when (action) {
                    is TaskListIntent.Action.Refresh -> refresh()
                    is TaskListIntent.Action.ViewTask ->
                        reduce { it.copy(viewTask = TransientValue(TransientValue.Type.SingleRetrieval, action.task)) }
                }
            }
        }
        refresh()
    }

    private fun refresh() {
        // isLoading is set before the request starts, and both outcomes reset it.
        reduce { it.copy(isLoading = true) }
        parentJob.scope(CoroutineDispatchers.NETWORK).launch {
            try {
                // The result is not used here; the list arrives through the database observation.
                network.getTasks(missionId)
                reduce { it.copy(isLoading = false) }
            } catch (error: Exception) {
                // Any Exception is handed to the view as a SingleRetrieval error, and the list
                // keeps its last contents.
                reduce { it.copy(isLoading = false, error = TransientValue(TransientValue.Type.SingleRetrieval, error)) }
            }
        }
    }

    @Synchronized
    private fun reduce(change: (ViewState) -> ViewState) {
        // The value is read and written under one lock. A database emission and a refresh result
        // landing together on different dispatchers therefore cannot overwrite each other.
        viewStateStream.value = change(viewStateStream.value)
    }
}
