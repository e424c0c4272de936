/*
 * Builds and publishes view states for one report's details screen. At construction it loads the
 * report, its mission title and its form, and starts in a loading state. observeActions starts
 * action handling and a background job. That job first syncs the report's attachments, then
 * follows database changes to the report, rebuilding the attachment set and the placeholder count
 * each time. Every assignment to viewState is pushed to viewStateStream.
 */
package com.esri.responder.tennineone.screen.report.reportDetails

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.esri.responder.tennineone.common.util.attachmentSourcedIds
import com.esri.responder.tennineone.common.util.syncAttachments
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class ReportDetailsModel(
	private val reportId: String,
	private val db: ResponderDatabaseMediator
) : MviModel<ReportDetailsModel.ViewState, ReportDetailsIntent.Action> {

	data class ViewState(
		val missionTitle: String,
		val isLoading: Boolean,
		val report: Report,
		val reportForm: ReportForm,
		val attachments: Set<Attachment> = emptySet(),
		val numOfPlaceHolderAttachments: Int = 0,
		val isUnavailable: Boolean = false
	) : MviModel.ViewState

	/**
	 * The report must already exist when the model is built, since !! throws otherwise; the
	 * mission and form lookups below have the same requirement.
	 */
	private val report: Report = db.reportDao.getById(reportId)!!

	/**
	 * Each reassignment re-emits through sendViewState, but the initial value does not fire the
	 * callback, so viewStateStream, declared afterwards, seeds itself with that value instead.
	 */
	private var viewState by Delegates.observable(
		ViewState(
			missionTitle = db.missionDao.getById(report.missionId)!!.title,
			isLoading = true,
			report = report,
			reportForm = db.reportFormDao.getById(report.reportFormId)!!
		)
	) { _, _, _ -> sendViewState() }

	override var parentJob = ParentJob()
	override val viewStateStream = MutableStateFlow(viewState)

	override fun observeActions(flow: Flow<ReportDetailsIntent.Action>) {
		@Suppress("EXPERIMENTAL_API_USAGE")
		flow.flowOn(CoroutineDispatchers.MVI)
			.onEach { action -> handleAction(action) }
			.launchIn(CoroutineScope(CoroutineDispatchers.UI + parentJob.child()))

		parentJob.scope(CoroutineDispatchers.IO).launch {
			// Trigger sync
			withContext(CoroutineDispatchers.NETWORK) {
				// withContext suspends until the sync returns, so observation of the database
				// below starts only after it.
				viewState.report.syncAttachments()
			}

			// Each emitted report rebuilds the state; a null emission keeps the last report and
			// attachments but flags the screen as unavailable.
			db.reportDao.getByIdObservable(reportId).collect { report ->
				viewState =
					if (report != null) {
						val attachments = db.attachmentDao.getByIds(
							report.attachmentSourcedIds()
						).toMutableSet()
						// The placeholder count is the number of attachment references not found
						// locally: 5 references with 3 stored attachments gives 2 placeholders.
						viewState.copy(
							isLoading = false,
							report = report,
							attachments = attachments,
							numOfPlaceHolderAttachments = report.attachments.size - attachments.size,
							isUnavailable = false
						)
					} else {
						viewState.copy(
							isUnavailable = true
						)
					}
			}
		}
	}

	private fun sendViewState() {
		viewStateStream.emitWithContext(viewState, CoroutineDispatchers.UI)
	}

	private fun handleAction(action: ReportDetailsIntent.Action) {

	}
}
