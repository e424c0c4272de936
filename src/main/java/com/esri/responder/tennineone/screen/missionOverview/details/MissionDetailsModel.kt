/*
 * Keeps one mission's details current with the database. The state starts from a synchronous read
 * at construction, and observeActions then replaces it with each non-null emission of the
 * mission's observable query. The action flow is never collected, since the intent defines no
 * actions.
 */
package com.esri.responder.tennineone.screen.missionOverview.details

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * The stored mission, kept current as the database changes. Construction throws if the mission is
 * not stored.
 */
class MissionDetailsModel(
    private val missionId: String,
    private val db: ResponderDatabaseMediator
) : MviModel<MissionDetailsModel.ViewState, MissionDetailsIntent.Action> {

    data class ViewState(val mission: Mission) : MviModel.ViewState

    override var parentJob: ParentJob = ParentJob()

    /**
     * The synchronous read gives the first render a mission before the observer emits.
     */
    override val viewStateStream = MutableStateFlow(ViewState(db.missionDao.getById(missionId)!!))

    override fun observeActions(flow: Flow<MissionDetailsIntent.Action>) {
        // Runs on the IO dispatcher in parentJob's scope.
        parentJob.scope(CoroutineDispatchers.IO).launch {
            // If the query emits null, for example when the row is gone, filterNotNull drops it
            // and the last mission stays shown.
            db.missionDao.getByIdObservable(missionId).filterNotNull().collect { mission ->
                viewStateStream.value = ViewState(mission)
            }
        }
    }
}
