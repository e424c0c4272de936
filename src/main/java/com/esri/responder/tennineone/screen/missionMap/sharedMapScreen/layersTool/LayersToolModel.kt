/*
 * Holds the layers tool's view state, seeded with the title of the mission found by id, and
 * republishes it on viewStateStream whenever it is reassigned. Actions are collected in a UI scope
 * tied to a child of parentJob, and DoSomething only shows a toast.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.esri.responder.tennineone.common.util.toast
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class LayersToolModel(
    missionId: String,
    private val db: ResponderDatabaseMediator
) : MviModel<LayersToolModel.ViewState, LayersToolIntent.Action> {

    /**
     * The observer fires on every later assignment but not for the initial value. A missing
     * mission makes !! throw during construction.
     */
    private var viewState: ViewState by Delegates.observable(
        ViewState(db.missionDao.getById(missionId)!!.title)
    ) { _, _, _ -> sendViewState() }

    override var parentJob = ParentJob()

    override val viewStateStream = MutableStateFlow(viewState)

    override fun observeActions(flow: Flow<LayersToolIntent.Action>) {
        flow
            .flowOn(CoroutineDispatchers.MVI)
            .onEach { action -> handleAction(action) }
            .launchIn(CoroutineScope(CoroutineDispatchers.UI + parentJob.child()))
    }

    internal fun sendViewState() = viewState.run {
        emitWithContext(viewStateStream, this, CoroutineDispatchers.UI)
    }

    private fun handleAction(action: LayersToolIntent.Action) {
        when (action) {
            is LayersToolIntent.Action.DoSomething -> "TODO".toast()
        }
    }

    /**
     * Because this is a data class, two states with the same title are equal, and a
     * MutableStateFlow skips a value equal to its current one.
     */
    data class ViewState(val missionTitle: String) : MviModel.ViewState
}
