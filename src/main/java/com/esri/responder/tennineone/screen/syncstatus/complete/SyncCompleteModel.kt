/*
 * Keeps the synced items of a completed sync for the mission sceneToSync by listening to the
 * mission server's sync progress. The state starts with an empty list. Once observeActions starts
 * the collector, each SyncComplete emission replaces the list, while sceneToSync stays as
 * constructed.
 */
package com.esri.responder.tennineone.screen.syncstatus.complete

import com.esri.responder.tennineone.architecture.database.entity.common.SyncItem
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
 * The counts of the last completed sync of the mission sceneToSync.
 */
class SyncCompleteModel(
    sceneToSync: String,
    private val mediator: MissionServerMediator
) : MviModel<SyncCompleteModel.ViewState, SyncCompleteIntent.Action> {

    override var parentJob: ParentJob = ParentJob()

    /**
     * Empty until the first SyncComplete is collected.
     */
    override val viewStateStream = MutableStateFlow(ViewState(sceneToSync, emptyList()))

    override fun observeActions(flow: Flow<SyncCompleteIntent.Action>) {
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch {
            // Runs on the computation dispatcher in parentJob's scope; progress states other than
            // SyncComplete are ignored.
            mediator.serverSyncProgress.collect { syncState ->
                if (syncState is SyncState.SyncComplete) {
                    // copy keeps sceneToSync and swaps only the items.
                    viewStateStream.value = viewStateStream.value.copy(syncedItems = syncState.syncedItems)
                }
            }
        }
    }

    data class ViewState(
        val sceneToSync: String,
        val syncedItems: List<SyncItem>
    ) : MviModel.ViewState
}
