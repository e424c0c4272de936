/*
 * Shows a report form as a fragment driven by an MVI model: Koin supplies the report-form model
 * and intent, with the model seeded from the fragment arguments, and each view state goes through
 * render. render refreshes the question list and the submit button, toggles the progress bar and
 * shows a dialog when a submission result arrives. The submit button sends a SubmitReport action
 * built from the answers and attachments the adapter holds, and the adapter can switch the button
 * on or off through a callback. After a successful submission the dialog closes itself after two
 * seconds and the app goes back to the previous destination.
 */
package com.esri.responder.tennineone.screen.report.reportForm

import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViewsCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.dependencyInjection.getString as getResourceString
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.common.util.getOptionalScreenArgs
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import com.esri.responder.tennineone.common.util.getRequiredScreenArgsParcelable
import com.esri.responder.tennineone.common.util.setDebounceListener
import com.esri.responder.tennineone.common.util.showErrorDialog
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

class ReportFormView : MviFragment<ReportFormModel.ViewState, ReportFormIntent.Action>() {

    /**
     * Built on first access in onViewCreated and held by the fragment, so the answers it collects
     * are the ones the submit click reads.
     */
    private val recyclerAdapter: ReportFormAdapter by lazy {
        ReportFormAdapter(
            enableSubmitReportButton = { enableSubmitReportButton(it) }
        )
    }

    /**
     * Assigned on every render from the mission title and the form title; reading it before the
     * first render throws, as with any lateinit property.
     */
    override lateinit var toolbarState: NavigationHostActivity.ToolbarState

    override fun createMviComponent(): MviComponent<ReportFormModel.ViewState, ReportFormIntent.Action> =
        MviComponent(
            model = getKoin().get<MviModel<ReportFormModel.ViewState, ReportFormIntent.Action>>(named(Screen.REPORT_FORM.name)) {
                // Koin passes these to the named model definition by position, so the order
                // (mission id, form id, optional task id, location) must match it.
                parametersOf(
                    arguments?.getRequiredScreenArgs(Screen.Args.MISSION_ID),
                    arguments?.getRequiredScreenArgs(Screen.Args.REPORT_FORM_ID),
                    arguments?.getOptionalScreenArgs(Screen.Args.TASK_ID),
                    arguments?.getRequiredScreenArgsParcelable<Parcelable>(Screen.Args.LOCATION)
                )
            },
            intent = getKoin().get(named(Screen.REPORT_FORM.name))
        )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = layoutInflater.inflate(R.layout.report_form_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.report_form_report_questions_recyclerView).apply {
            adapter = recyclerAdapter
        }
        view.findViewById<RecyclerView>(R.id.report_form_report_questions_recyclerView).setHasFixedSize(true)
    }

    override fun render(viewState: ReportFormModel.ViewState) {
        toolbarState = NavigationHostActivity.ToolbarState(title = viewState.missionTitle, subTitle = viewState.reportForm?.title, showBackButton = true)
        if (viewState.reportForm != null ) {
            /* Update data */
            if (!viewState.isLoading && viewState.submissionResult == null) {
                // Only reached when not loading and with no submission result, so while a submit
                // is running or its result is shown the list keeps its current answers.
                recyclerAdapter.updateReportForm(viewState.reportForm)
                requireView().findViewById<AppCompatButton>(R.id.report_form_submit_button)
                        .text = viewState.reportForm.submitButtonText
                // Each click disables the button at once, so it stays off until the adapter's
                // callback enables it again, and sends the adapter's current answers and
                // attachments.
                requireView().findViewById<AppCompatButton>(R.id.report_form_submit_button).setDebounceListener { it ->
                    it.isEnabled = false // disable it
                    performAction(
                            ReportFormIntent.Action.SubmitReport(
                                    questionAnswerMap = recyclerAdapter.getAnswers(),
                                    attachments = recyclerAdapter.getAttachments(),
                            )
                    )
                }
            }
            /* Progress bar */
            when {
                // The bar shows while isLoading is true and hides otherwise; both branches run
                // only when a report form is present.
                viewState.isLoading -> requireView().findViewById<ContentLoadingProgressBar>(R.id.report_form_progressBar).show()
                !viewState.isLoading -> requireView().findViewById<ContentLoadingProgressBar>(R.id.report_form_progressBar).hide()
            }
            /* Handle submit result */
            viewState.submissionResult?.getValue {
                // Plain success maps to (true), failure to (false), report plus task success to
                // (true, true), and report saved but task update failed to (true, false);
                // INVALID_REPORT shows an error dialog instead, and any other value does nothing.
                when (it) {
                    ReportFormModel.SubmissionResult.REPORT_SUBMISSION_SUCCESS -> showReportIsSubmitted(true)
                    ReportFormModel.SubmissionResult.REPORT_SUBMISSION_FAIL -> showReportIsSubmitted(false)
                    ReportFormModel.SubmissionResult.REPORT_TASK_SUBMISSION_SUCCESS -> showReportIsSubmitted(true, true)
                    ReportFormModel.SubmissionResult.REPORT_TASK_SUBMISSION_FAIL -> showReportIsSubmitted(true, false)
                    ReportFormModel.SubmissionResult.INVALID_REPORT -> showReportIsInvalid()
                    else -> {}
                }
            }
        }
    }

    private fun enableSubmitReportButton(enabled: Boolean) {
        requireView().findViewById<AppCompatButton>(R.id.report_form_submit_button).isEnabled = enabled
    }

    private fun showReportIsInvalid() {
        requireActivity().showErrorDialog(getResourceString(R.string.submit_report), getString(R.string.report_invalid_message))
    }

    /**
     * A null isTaskCompleted means the report had no task. Example: (true, false) picks the task
     * update error message, and since neither navigation condition holds, it leaves the user on
     * the form.
     */
    private fun showReportIsSubmitted(isSubmitted: Boolean, isTaskCompleted: Boolean? = null) {
        val dialogBuilder = AlertDialog.Builder(requireContext())
        /* set report message */
        when {
                isSubmitted && isTaskCompleted == null -> dialogBuilder.setMessage(getString(R.string.report_submission_success_message))
                isSubmitted && isTaskCompleted == true -> dialogBuilder.setMessage(getString(R.string.report_submission_task_completed_success_message))
                isSubmitted && isTaskCompleted == false -> dialogBuilder.setMessage(getString(R.string.task_update_error_message))
                !isSubmitted -> dialogBuilder.setMessage(getString(R.string.report_submission_error_message))
        }
        val alert: AlertDialog = dialogBuilder.create()
        // Show the AlertDialog on screen
        alert.show()
        // Dismiss after 2 seconds
        val formView = requireView()
        // After 2000 ms the dialog is dismissed if it is still attached; the captured view is
        // compared with the current one so that a destroyed or recreated view does not trigger
        // navigation.
        Handler().postDelayed({
            if (alert.window?.decorView?.isAttachedToWindow == true) alert.dismiss()
            // Nothing more to do once this form's view is gone.
            if (view !== formView) return@postDelayed
            // Update Map state after report is completed
            when {
                (isSubmitted && isTaskCompleted == null) || (isSubmitted && isTaskCompleted == true) -> {
                    // Only plain success or report plus task success get here; the flag is set
                    // before going back so it is already in place when the previous destination is
                    // shown.
                    SharedMapViewsCoordinator.setReturnedFromCompletedReport(true)
                    MainCoordinator.showPreviousDestination()
                }
            }
        }, 2000)
    }
}
