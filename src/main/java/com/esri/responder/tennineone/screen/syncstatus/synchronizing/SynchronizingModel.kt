/*
 * Turns the mission server's sync state into a done flag for the synchronizing dialog.
 * observeActions does not read the incoming actions. Instead it collects the mediator's
 * serverSyncProgress on the computation dispatcher, and the view state starts as not done.
 */
package com.esri.responder.tennineone.screen.syncstatus.synchronizing

import com.esri.responder.tennineone.architecture.database.entity.common.SyncState
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.network.missionServer.MissionServerMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * Follows the mission server's sync of the mission sceneToSync: done once the sync has completed
 * or the server is idle again.
 */
class SynchronizingModel(
    sceneToSync: String,
    private val mediator: MissionServerMediator
) : MviModel<SynchronizingModel.ViewState, SynchronizingIntent.Action> {

    override var parentJob: ParentJob = ParentJob()

    override val viewStateStream = MutableStateFlow(ViewState(sceneToSync, false))

    override fun observeActions(flow: Flow<SynchronizingIntent.Action>) {
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch {
            mediator.serverSyncProgress.collect { syncState ->
                val isDone = syncState !is SyncState.Synchronizing
                viewStateStream.value = viewStateStream.value.copy(isDone = isDone)
            }
        }
    }

    data class ViewState(
        val sceneToSync: String,
        val isDone: Boolean
    ) : MviModel.ViewState
}
