/*
 * Echoes each map action of the drop point screen back to the view as a one-time value in the
 * state, beside the mission title. No action changes data here: the model only wraps the action,
 * and assigning viewState re-emits the state on the UI dispatcher.
 */
package com.esri.responder.tennineone.screen.report.dropPoint

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.TransientValue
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

/**
 * The drop point screen of a report form: the mission title, and each action handed back once to
 * the view, which drops, deletes or returns the point on the map.
 */
class DropPointModel(
    missionId: String,
    val reportFormId: String,
    private val db: ResponderDatabaseMediator
) : MviModel<DropPointModel.ViewState, DropPointIntent.Action> {

    data class ViewState(
        val missionTitle: String,
        val action: TransientValue<DropPointIntent.Action> = TransientValue()
    ) : MviModel.ViewState

    /**
     * Throws at construction if the mission row is missing; missionId is used only for this title.
     */
    private var viewState: ViewState by Delegates.observable(
        ViewState(db.missionDao.getById(missionId)!!.title)
    ) { _, _, _ -> sendViewState() }

    override var parentJob = ParentJob()

    override val viewStateStream = MutableStateFlow(viewState)

    override fun observeActions(flow: Flow<DropPointIntent.Action>) {
        // Each action replaces the previous one as a SingleRetrieval value; the assignment runs on
        // the UI dispatcher, as flowOn changes only the upstream.
        flow
            .flowOn(CoroutineDispatchers.MVI)
            .onEach { action -> viewState = viewState.copy(action = TransientValue(TransientValue.Type.SingleRetrieval, action)) }
            .launchIn(CoroutineScope(CoroutineDispatchers.UI + parentJob.child()))
    }

    private fun sendViewState() = viewState.run {
        emitWithContext(viewStateStream, this, CoroutineDispatchers.UI)
    }
}
