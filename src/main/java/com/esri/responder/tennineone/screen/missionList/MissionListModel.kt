/*
 * Holds the mission list screen's state in one StateFlow and changes it only through reduce.
 * observeActions starts a database observer that copies each emission into missions, a collector
 * that routes Refresh and ViewMission, and a first refresh. All work runs on scopes of parentJob,
 * so cancelling it ends the observers and any pending request. The error and the mission to open
 * are wrapped as single-retrieval TransientValues.
 */
package com.esri.responder.tennineone.screen.missionList

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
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
 * The missions stored on the device, kept current from the database; Refresh fetches them from the
 * portal (which saves them), and ViewMission makes a mission the session's current one before the
 * view opens its overview.
 */
class MissionListModel(
    private val db: ResponderDatabaseMediator,
    private val sessionRepo: ResponderSessionInfoRepository,
    private val network: ResponderNetworkMediator
) : MviModel<MissionListModel.ViewState, MissionListIntent.Action> {

    /**
     * Defaults describe the state before the first database emission: no missions, not loading,
     * nothing to open and no error.
     */
    data class ViewState(
        val missions: List<Mission> = emptyList(),
        val isLoading: Boolean = false,
        val viewMission: TransientValue<Mission> = TransientValue(),
        val error: TransientValue<Throwable> = TransientValue()
    ) : MviModel.ViewState

    override var parentJob: ParentJob = ParentJob()

    override val viewStateStream = MutableStateFlow(ViewState())

    /**
     * Meant to be called once with the view's action flow. Each call starts another database
     * observer and another refresh.
     */
    override fun observeActions(flow: Flow<MissionListIntent.Action>) {
        parentJob.scope(CoroutineDispatchers.IO).launch {
            db.missionDao.getAllObservable().collect { missions ->
                reduce { it.copy(missions = missions) }
            }
        }
        parentJob.scope(CoroutineDispatchers.MVI).launch {
            flow.collect { action ->
                when (action) {
                    is MissionListIntent.Action.Refresh -> refresh()
                    is MissionListIntent.Action.ViewMission -> viewMission(action.mission)
                }
            }
        }
        // The first fetch needs no pull from the user. Meanwhile the database observer above shows
        // the missions already stored.
        refresh()
    }

    private fun refresh() {
        reduce { it.copy(isLoading = true) }
        parentJob.scope(CoroutineDispatchers.NETWORK).launch {
            try {
                // The return value is not used; the list changes only when the database observer
                // emits.
                network.getMissions()
                reduce { it.copy(isLoading = false) }
            } catch (error: Exception) {
                // Any exception ends loading and passes the error on, while missions keep their
                // last stored value.
                reduce { it.copy(isLoading = false, error = TransientValue(TransientValue.Type.SingleRetrieval, error)) }
            }
        }
    }

    /**
     * The session must name the mission before the overview opens: the coordinator connects the
     * mission server to the session's current mission.
     */
    private fun viewMission(mission: Mission) {
        parentJob.scope(CoroutineDispatchers.IO).launch {
            // With no session info the update is skipped, but the view is still told to open the
            // mission.
            sessionRepo.sessionInfo?.let { session ->
                sessionRepo.update(session.reduce(mission))
            }
            reduce { it.copy(viewMission = TransientValue(TransientValue.Type.SingleRetrieval, mission)) }
        }
    }

    /**
     * reduce is called from the IO, MVI and network scopes. Synchronizing keeps two
     * read-modify-write updates from overlapping, which would otherwise lose one change.
     */
    @Synchronized
    private fun reduce(change: (ViewState) -> ViewState) {
        viewStateStream.value = change(viewStateStream.value)
    }
}
