/*
 * Holds the tab's view state, which is only the title of a mission looked up by id when the model
 * is built, and publishes every reassignment to a state flow on the UI dispatcher. Incoming
 * actions are collected in a UI scope tied to a child of parentJob and handed to handleAction.
 */
package com.esri.responder.tennineone.screen.report.reportFormList

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class ReportFormListTabModel(missionId: String, private val db: ResponderDatabaseMediator) :
    MviModel<ReportFormListTabModel.ViewState, ReportFormListTabIntent.Action> {

    data class ViewState(val missionTitle: String) : MviModel.ViewState

    /**
     * The !! makes construction throw if no mission has this id. The initial value is not sent
     * through the observer; the state flow starts with it instead, and only later reassignments
     * call sendViewState.
     */
    private var viewState: ViewState by Delegates.observable(ViewState(db.missionDao.getById(missionId)!!.title)) { _, _, _ ->
        sendViewState()
    }

// region MVI Imp
    override var parentJob = ParentJob()

    /**
     * This reads viewState, so it must stay declared after that property or it would read an
     * uninitialised delegate.
     */
    override val viewStateStream = MutableStateFlow(viewState)

    override fun observeActions(flow: Flow<ReportFormListTabIntent.Action>) {
        // flowOn moves only the upstream flow to the MVI dispatcher; onEach and collection run on
        // the UI dispatcher and stop when parentJob's child is cancelled.
        flow.flowOn(CoroutineDispatchers.MVI)
            .onEach { action -> handleAction(action) }
            .launchIn(CoroutineScope(CoroutineDispatchers.UI + parentJob.child()))
    }
// endregion

    private fun handleAction(action: ReportFormListTabIntent.Action) {
    }

    private fun sendViewState() {
        emitWithContext(viewStateStream, viewState, CoroutineDispatchers.UI)
    }
}
