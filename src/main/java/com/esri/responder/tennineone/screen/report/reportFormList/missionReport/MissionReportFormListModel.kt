/*
 * Builds and publishes the view state for the report-form list of one mission. The first state is
 * read from the database when the model is constructed. observeActions then routes incoming
 * actions to handleAction, starts a database observer that narrows forms to active mission forms,
 * and starts a network request. Each assignment to viewState is pushed to viewStateStream on the
 * UI dispatcher. Updates only begin once observeActions has been called.
 */
package com.esri.responder.tennineone.screen.report.reportFormList.missionReport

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

class MissionReportFormListModel(
    private val missionId: String,
    private val db: ResponderDatabaseMediator,
    private val network: ResponderNetworkMediator
) : MviModel<MissionReportFormListModel.ViewState, MissionReportFormListIntent.Action> {

    data class ViewState(
        val missionTitle: String,
        val reportForms: List<ReportForm>,
        val action: TransientValue<MissionReportFormListIntent.Action> = TransientValue()
    ) : MviModel.ViewState

    /**
     * The observable delegate calls sendViewState on every reassignment, even when the new value
     * equals the old one, but not for the initial value.
     */
    var viewState: ViewState by Delegates.observable(
        initialValue = initialViewState(),
        onChange = { _, _, _ -> sendViewState() })

    override var parentJob = ParentJob()

    /**
     * The stream is seeded with the state built at construction, so collectors get a value before
     * any update.
     */
    override val viewStateStream = MutableStateFlow(viewState)

    private fun sendViewState() {
        viewStateStream.emitWithContext(viewState, CoroutineDispatchers.UI)
    }

    private fun initialViewState(): ViewState {
        // The !! throws during construction if no mission with missionId is stored, so the model
        // cannot exist without one.
        val mission = db.missionDao.getById(missionId)!!
        // This first list keeps every MISSION form and skips the isActive check applied later, so
        // it can hold more forms than later states.
        val reportFormList = db.reportFormDao.getAllByMissionId(missionId).filter {
            it.type == ReportForm.Type.MISSION
        }
        return ViewState(
            missionTitle = mission.title,
            reportForms = reportFormList
        )
    }

    override fun observeActions(flow: Flow<MissionReportFormListIntent.Action>) {
        flow.flowOn(CoroutineDispatchers.MVI)
            .onEach(::handleAction)
            .launchIn(CoroutineScope(CoroutineDispatchers.UI + parentJob.child()))

        // combine emits only after both sources have emitted once, then again on each change of
        // either. filterNotNull holds back updates until mission data exists. For example, with
        // active ids {a} and MISSION forms a and b, only a is kept.
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch {
            combine(
                db.missionArcGISDataDao.getByIdObservable(missionId).filterNotNull(),
                db.reportFormDao.getAllByMissionIdObservable(missionId)
            ) { missionArcGISData, reportFormObjectIds ->
                missionArcGISData to reportFormObjectIds
            }.collect { (missionArcGISData, reportForms) ->
                val reportFormIdSet = missionArcGISData.featureLayerInfo
                    .reportFormInfoSet
                    .filter { it.isActive }
                    .map { it.reportFormId }

                val reportFormFiltered = reportForms.filter {
                    it.type == ReportForm.Type.MISSION &&
                            reportFormIdSet.contains(it.id)
                }

                // This collector and handleAction both copy and replace viewState. The lock stops
                // one update from overwriting the other.
                synchronized(this@MissionReportFormListModel) {
                    viewState = viewState.copy(
                        reportForms = reportFormFiltered
                    )
                }
            }
        }

        getReportForms()
    }

    private fun handleAction(action: MissionReportFormListIntent.Action) = when (action) {
        is MissionReportFormListIntent.Action.ChooseReportForm -> {
            // The choice is stored in the state as a SingleRetrieval transient value, so the view
            // receives it through the state stream.
            synchronized(this) {
                viewState = viewState.copy(
                    action = TransientValue(
                        TransientValue.Type.SingleRetrieval,
                        MissionReportFormListIntent.Action.ChooseReportForm(action.reportForm)
                    )
                )
            }
        }
    }

    private fun getReportForms() {
        CoroutineScope(CoroutineDispatchers.NETWORK + parentJob.child()).launch {
            // The result of the network call is discarded, and the 500 ms delay runs only after a
            // successful call.
            runCatching {
                network.getReportForms(missionId).also {
                    delay(500L)
                }
            }.onFailure {
                // Failures are logged unless their cause is UnknownHostException, which ends without
                // output.
                if (it.cause !is UnknownHostException) {
                    it.logError()
                }
            }
        }
    }
}
