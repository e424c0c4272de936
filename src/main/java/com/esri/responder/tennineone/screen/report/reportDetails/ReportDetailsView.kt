/*
 * Shows one report's details on a screen that shares the map with other screens. The MVI component
 * is built from two Koin lookups keyed by the report-details screen name, and the first lookup
 * also receives the report id argument. Each view state sets the toolbar and, once the report is
 * loaded and available, the header fields and the attachment list. If shared map views were
 * injected before the view was created, the map focuses on the report's graphic. An unavailable
 * report shows an error dialog and navigates back.
 */
package com.esri.responder.tennineone.screen.report.reportDetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViews
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViewsCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.common.util.DateFormatType
import com.esri.responder.tennineone.common.util.formatDate
import com.esri.responder.tennineone.common.util.formatLocation
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import com.esri.responder.tennineone.common.util.showErrorDialog
import com.esri.responder.tennineone.screen.missionMap.MapItemsView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

class ReportDetailsView : MviFragment<ReportDetailsModel.ViewState, ReportDetailsIntent.Action>(),
    SharedMapViewsCoordinator.SharedMapScreen {

    // Toolbar
    override lateinit var toolbarState: NavigationHostActivity.ToolbarState

    // Shared map views
    private var sharedMapViews: SharedMapViews? = null
    /**
     * Only stores the reference. onViewCreated acts on the map only if this was called before it
     * runs; otherwise the map steps are skipped.
     */
    override fun setSharedMapViews(sharedMapViews: SharedMapViews) {
        this.sharedMapViews = sharedMapViews
    }

    // View components
    private val recyclerViewAdapter by lazy { ReportDetailsAdapter() }

    /**
     * Both lookups use the same screen-name qualifier. Only the first is given parameters, which
     * carry the report id read from the fragment arguments.
     */
    override fun createMviComponent() = MviComponent<ReportDetailsModel.ViewState, ReportDetailsIntent.Action>(
            getKoin().get(
                qualifier = named(Screen.REPORT_DETAILS.name),
                parameters = { parametersOf(arguments?.getRequiredScreenArgs(Screen.Args.REPORT_ID)) }),
            getKoin().get(
                qualifier = named(Screen.REPORT_DETAILS.name)
            )
    )

    // Fragment lifecycle
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.report_details_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Map views
        sharedMapViews?.let {
            // The report id is the key that both map calls below use to find the report's graphic
            // among REPORT items.
            val reportId = arguments.getRequiredScreenArgs(Screen.Args.REPORT_ID)
            with(it) {
                // Zooms to and selects the same report graphic. The floating buttons then go back
                // to their default state, and the bottom sheet is set to half-expanded so the
                // details sit below part of the map.
                sharedMap.mapItemsView.zoomToItem(MapItemsView.GraphicsType.REPORT, reportId)
                sharedMap.mapItemsView.selectItem(MapItemsView.GraphicsType.REPORT, reportId)
                sharedFABs.resetDefaultState()
                sharedPanel.bottomSheetState = SharedMapViews.SharedPanel.BottomSheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
            }
        }

        // View components
        requireView().findViewById<RecyclerView>(R.id.report_details_recyclerView).adapter = recyclerViewAdapter

    }

    override fun onDestroyView() {
        // Runs before super.onDestroyView, while requireView still returns the view. The adapter
        // is created lazily once per fragment and is reused when the view is recreated, so
        // detaching it drops its link to the RecyclerView being destroyed.
        requireView().findViewById<RecyclerView>(R.id.report_details_recyclerView).adapter = null
        super.onDestroyView()
    }

    // View rendering
    override fun render(viewState: ReportDetailsModel.ViewState) {

        // Toolbar
        toolbarState =
            NavigationHostActivity.ToolbarState(
                title = viewState.missionTitle,
                subTitle = getString(R.string.report_details),
                isVisible = true,
                showBackButton = true
            )

        // Loaded report
        if (!viewState.isLoading && !viewState.isUnavailable) {
            // These fields are written only for a state that is neither loading nor unavailable. A
            // loading or unavailable state leaves whatever text an earlier render put there.
            requireView().findViewById<TextView>(R.id.report_details_header_title_textView).text =
                viewState.reportForm.title
            requireView().findViewById<TextView>(R.id.report_details_submitted_by_textView).text =
                viewState.report.creatorUsername
            requireView().findViewById<TextView>(R.id.report_details_submitted_at_textView).text =
                viewState.report.createdDate.formatDate(DateFormatType.MISSION_LIST)
            requireView().findViewById<TextView>(R.id.report_details_submitted_coordinates_textView).text =
                viewState.report.location.formatLocation()
            // Passes the report, its form, the loaded attachments and a count of placeholder
            // attachments. The adapter builds its rows from these.
            recyclerViewAdapter.updateData(
                viewState.report,
                viewState.reportForm,
                viewState.attachments,
                viewState.numOfPlaceHolderAttachments
            )
        }

        // Unavailable report
        if (viewState.isUnavailable) {
            // The dialog title comes from viewState.reportForm.title even in the unavailable case,
            // with the unavailable string as its message.
            requireActivity().apply {
                showErrorDialog(
                    viewState.reportForm.title,
                    getString(R.string.unavailable)
                )
            }
            // Navigation back starts right after the dialog is requested, without waiting for it
            // to be dismissed.
            MainCoordinator.showPreviousDestination()
        }

        // Loading indicators
        when {
            // show progress bar
            viewState.isLoading -> requireView().findViewById<ContentLoadingProgressBar>(R.id.report_details_progressBar).show()
            // hide progress bar
            !viewState.isLoading -> requireView().findViewById<ContentLoadingProgressBar>(R.id.report_details_progressBar).hide()
        }

    }
}
