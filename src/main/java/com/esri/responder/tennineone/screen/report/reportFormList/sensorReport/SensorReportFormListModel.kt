/*
 * Keeps the view state for a mission's sensor report form list and pushes every change to the
 * view. The first state is read from the database when the model is built. observeActions then
 * subscribes to three sources: user actions, the database, and a network request for the forms.
 * Every assignment to viewState emits it on viewStateStream through the observable delegate.
 * Writes from the UI and computation coroutines lock on the model so that no copy-and-replace
 * overwrites another.
 */
package com.esri.responder.tennineone.screen.report.reportFormList.sensorReport

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.TransientValue
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.esri.responder.tennineone.common.util.logError
import java.net.UnknownHostException
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class SensorReportFormListModel(
    private val missionId: String,
    private val db: ResponderDatabaseMediator,
    private val network: ResponderNetworkMediator
): MviModel<SensorReportFormListModel.ViewState, SensorReportFormListIntent.Action> {

    /**
     * Runs a blocking database read during construction. The !! throws if the mission row is
     * missing. This first list keeps every SENSOR form, whether or not it is active.
     */
    private var viewState by Delegates.observable(
        ViewState(
            db.missionDao.getById(missionId)!!.title,
            db.reportFormDao.getAllByMissionId(missionId).filter { it.type == ReportForm.Type.SENSOR }
        )
    ) { _, _, _ -> sendViewState() }
    // MviModel
    override var parentJob = ParentJob()
    /**
     * Starts with the state built above, so collectors see a value before any update arrives.
     */
    override val viewStateStream = MutableStateFlow(viewState)

    override fun observeActions(flow: Flow<SensorReportFormListIntent.Action>) {
        // flowOn only moves upstream work. handleAction runs on the UI dispatcher in a child of
        // parentJob, so cancelling parentJob stops it.
        flow
            .flowOn(CoroutineDispatchers.MVI)
            .onEach { handleAction(it) }
            .launchIn(CoroutineScope(CoroutineDispatchers.UI + parentJob.child()))

        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch {
            // filterNotNull holds back updates until mission data exists. combine waits for both
            // flows to emit once, and then runs again when either flow changes.
            db.missionArcGISDataDao.getByIdObservable(missionId)
                .filterNotNull()
                .combine(db.reportFormDao.getAllByMissionIdObservable(missionId)) { data, reportForms ->
                    Pair(data, reportForms)
                }
                .collect{ (data, reportForms) ->
                    val reportFormIds = data.featureLayerInfo.reportFormInfoSet
                        .filter { it.isActive }
                        .map { it.reportFormId }

                    // Example: A (SENSOR, active), B (SENSOR, inactive) and C (other type, active)
                    // give [A].
                    val newReportForms = reportForms
                        .filter { it.type == ReportForm.Type.SENSOR }
                        .filter { reportFormIds.contains(it.id) }

                    // This uses the same lock as handleAction, so a concurrent ShowInfo copy
                    // cannot drop this list.
                    synchronized(this@SensorReportFormListModel) {
                        viewState = viewState.copy(reportForms = newReportForms)
                    }
                }
        }

        // The network fetch starts only after both observers are in place.
        getReportForms()
    }

    // View State
    private fun sendViewState(): Unit = viewStateStream.emitWithContext(viewState, CoroutineDispatchers.UI)

    /**
     * By default, action holds an empty TransientValue.
     */
    data class ViewState(
        val missionTitle: String,
        val reportForms: List<ReportForm>,
        val action: TransientValue<SensorReportFormListIntent.Action> = TransientValue()
    ): MviModel.ViewState

    // Action Handlers
    private fun handleAction(action: SensorReportFormListIntent.Action) {
        when (action) {
            is SensorReportFormListIntent.Action.ShowInfo -> {
                synchronized(this) {
                    // Stores ShowInfo in the state. The delegate then emits the new state to the
                    // view.
                    viewState = viewState.copy(action = TransientValue(TransientValue.Type.SingleRetrieval, action))
                }
            }
        }
    }

    private fun getReportForms() {
        // Runs on the network dispatcher under parentJob, so cancelling parentJob cancels the
        // fetch.
        parentJob.scope(CoroutineDispatchers.NETWORK).launch {
            // runCatching turns any exception from the fetch or the delay into a failed Result
            // instead of crashing the coroutine.
            kotlin.runCatching {
                val reportForms = network.getReportForms(missionId)
                delay(500)
                reportForms
            }
                .onFailure { error ->
                    // Failures are logged unless they are caused by an unknown host
                    if (error.cause !is UnknownHostException) {
                        logError(error)
                    }
                }
        }
    }
}
