/*
 * Keeps one task's details screen current from the database and sends the user's edits to the
 * network. observeActions handles actions on the UI dispatcher. On IO it first runs the task's
 * syncAttachments on the network dispatcher, then follows the task row. Attachment edits collect
 * in two pending sets until an UpdateTask succeeds. Every change goes through reduce, and each
 * assignment to viewState pushes the new state to viewStateStream with ids rewritten by
 * attachmentSourcedIds. The task must exist in the database when the model is built, since the
 * constructor reads it with !!.
 */
package com.esri.responder.tennineone.screen.task.taskDetails

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment.Companion.unSourcedId
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.TransientValue
import com.esri.responder.tennineone.architecture.mvi.TransientValue.Type.SingleRetrieval
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.esri.responder.tennineone.common.util.attachmentSourcedIds
import com.esri.responder.tennineone.common.util.syncAttachments
import com.esri.responder.tennineone.common.util.toLocalAttachment
import java.io.File
import java.time.Instant
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One task, kept current from the database, with the attachments shown for it: the stored ones
 * less those removed, plus local files added and not yet sent. UpdateTask sends the edited task
 * with those attachments; SubmitReport hands the task back to the view to pick a report location.
 */
class TaskDetailsModel(
    private val missionId: String,
    private val taskId: String,
    private val sessionRepo: ResponderSessionInfoRepository,
    private val db: ResponderDatabaseMediator,
    private val network: ResponderNetworkMediator
) : MviModel<TaskDetailsModel.ViewState, TaskDetailsIntent.Action> {

    /**
     * isLoading stays true until the first database read. numOfPlaceHolderAttachments counts the
     * task's attachment ids that have no stored row.
     */
    data class ViewState(
        val task: Task,
        val isLoading: Boolean = true,
        val attachments: Collection<Attachment> = emptySet(),
        val numOfPlaceHolderAttachments: Int = 0,
        val updateResult: TransientValue<UpdateResult> = TransientValue(),
        val showNavigationAction: TransientValue<NavigationAction> = TransientValue()
    ) : MviModel.ViewState

    sealed class NavigationAction {
        class CompleteTaskWithReport(val task: Task) : NavigationAction()
        class TaskUnavailable(val task: Task) : NavigationAction()
    }

    /**
     * TASK_COMPLETE when the task the server returns is COMPLETED, TASK_UPDATE_SUCCESS for any
     * other returned status, and TASK_UPDATE_FAIL when the update call fails.
     */
    enum class UpdateResult { TASK_COMPLETE, TASK_UPDATE_SUCCESS, TASK_UPDATE_FAIL }

    // The stored attachments of the task last read, and the user's edits to them.
    private var storedAttachments: Set<Attachment> = emptySet()
    /**
     * Local attachments already inserted in the database but not yet in a sent task. This set and
     * removedAttachments are guarded by the model's monitor, because UI actions and network
     * results change them on different threads.
     */
    private val addedAttachments = mutableSetOf<Attachment>()
    private val removedAttachments = mutableSetOf<Attachment>()

    /**
     * The observable delegate calls sendViewState on every assignment, even an equal one. It does
     * not fire for the initial value, which viewStateStream takes directly below.
     */
    private var viewState by Delegates.observable(ViewState(db.taskDao.getById(taskId)!!)) { _, _, _ -> sendViewState() }

    override var parentJob = ParentJob()

    override val viewStateStream = MutableStateFlow(viewState.forView())

    override fun observeActions(flow: Flow<TaskDetailsIntent.Action>) {
        flow.flowOn(CoroutineDispatchers.MVI)
            .onEach { action -> handleAction(action) }
            .launchIn(CoroutineScope(CoroutineDispatchers.UI + parentJob.child()))

        parentJob.scope(CoroutineDispatchers.IO).launch {
            // The database is observed only after this returns, so isLoading stays true through
            // the sync and the first read.
            withContext(CoroutineDispatchers.NETWORK) { viewState.task.syncAttachments() }

            db.taskDao.getByIdObservable(taskId).collect { task ->
                if (task == null) {
                    // A deleted task keeps the last known task in the state and emits
                    // TaskUnavailable with it; the collection keeps running.
                    reduce { it.copy(showNavigationAction = TransientValue(SingleRetrieval, NavigationAction.TaskUnavailable(it.task))) }
                } else {
                    // Read before reduce so that the shown set and the placeholder count use the
                    // new rows.
                    storedAttachments = db.attachmentDao.getByIds(task.attachmentSourcedIds()).toSet()
                    reduce { it.copy(task = task, isLoading = false) }
                }
            }
        }
    }

    private fun handleAction(action: TaskDetailsIntent.Action) {
        when (action) {
            is TaskDetailsIntent.Action.UpdateTask -> updateTask(action.taskUpdate)
            is TaskDetailsIntent.Action.SubmitReport -> reduce {
                it.copy(showNavigationAction = TransientValue(SingleRetrieval, NavigationAction.CompleteTaskWithReport(action.task)))
            }
            is TaskDetailsIntent.Action.AddLocalAttachments -> {
                // The files become local attachments of the mission and are stored at once, but
                // they join the task only when the next UpdateTask succeeds.
                val attachments = action.paths.map { File(it).toLocalAttachment(missionId) }
                db.attachmentDao.insertOrReplace(attachments)
                synchronized(this) { addedAttachments.addAll(attachments) }
                reduce { it }
            }
            is TaskDetailsIntent.Action.RemoveAttachment -> {
                // An attachment added since the last update is simply dropped, since it was never
                // sent; any other becomes a pending removal. Adding A and then removing A leaves
                // neither set holding A.
                synchronized(this) { if (!addedAttachments.remove(action.attachment)) removedAttachments.add(action.attachment) }
                reduce { it }
            }
        }
    }

    private fun updateTask(taskUpdate: Task) {
        reduce { it.copy(isLoading = true) }
        // Snapshots of the pending edits, so edits made while the request runs are neither sent
        // nor cleared by it.
        val sentAdded = synchronized(this) { addedAttachments.toSet() }
        val sentRemoved = synchronized(this) { removedAttachments.toSet() }
        val removedIds = sentRemoved.map { it.unSourcedId }.toSet()
        // Ids lose the task's prefix, then removals drop out and additions join. For task t1 with
        // {t1_a, t1_b}, the ids become {a, b}; if the removed unSourcedId is b and an added id is
        // c, {a, c} is sent.
        val task = taskUpdate.copy(
            attachments = taskUpdate.attachments.map { it.removePrefix("${taskUpdate.id}_") }.toSet() - removedIds + sentAdded.map { it.id },
            lastEditedUserName = sessionRepo.sessionInfo?.currentUserName ?: taskUpdate.lastEditedUserName,
            lastEditedDate = Instant.now()
        )
        parentJob.scope(CoroutineDispatchers.NETWORK).launch {
            runCatching { network.updateTask(task) }
                .onSuccess { updated ->
                    synchronized(this@TaskDetailsModel) {
                        // Clears only what this request sent, locking on the model rather than on
                        // the coroutine scope that this names inside launch. On failure both sets
                        // stay, so the next UpdateTask sends them again.
                        addedAttachments.removeAll(sentAdded)
                        removedAttachments.removeAll(sentRemoved)
                    }
                    storedAttachments = db.attachmentDao.getByIds(updated.attachmentSourcedIds()).toSet()
                    val result = if (updated.status == Task.Status.COMPLETED) UpdateResult.TASK_COMPLETE else UpdateResult.TASK_UPDATE_SUCCESS
                    reduce { it.copy(task = updated, isLoading = false, updateResult = TransientValue(SingleRetrieval, result)) }
                }
                .onFailure { reduce { it.copy(isLoading = false, updateResult = TransientValue(SingleRetrieval, UpdateResult.TASK_UPDATE_FAIL)) } }
        }
    }

    /** Applies [change] and recomputes the attachments shown for the task. */
    @Synchronized
    private fun reduce(change: (ViewState) -> ViewState) {
        // Runs under the model's monitor, the same lock the synchronized(this) blocks use, so the
        // sets cannot change while the shown set is built.
        val state = change(viewState)
        // Stored minus removed plus added: stored {A, B}, removed {B} and added {C} show {A, C}.
        val shown = storedAttachments - removedAttachments + addedAttachments
        // The placeholder count is clamped at zero: 5 ids with 3 stored rows give 2, and 2 ids
        // with 3 stored rows give 0.
        viewState = state.copy(
            attachments = shown,
            numOfPlaceHolderAttachments = maxOf(0, state.task.attachments.size - storedAttachments.size)
        )
    }

    /** The view compares the task's attachments with the shown ones' ids: it gets them by their sourced ids. */
    private fun ViewState.forView() = copy(task = task.copy(attachments = task.attachmentSourcedIds()))

    private fun sendViewState() {
        viewStateStream.emitWithContext(viewState.forView(), CoroutineDispatchers.UI)
    }
}
