/*
 * Fragment that lists the report forms of one mission and, when a form is tapped, opens a bottom
 * sheet for choosing where the new report is placed. Koin builds the model, given the mission id
 * from the screen arguments, and the intent, both under the MISSION_REPORT_FORM_LIST qualifier. A
 * tap sends ChooseReportForm through performAction, and when a view state carries that action,
 * render opens the location selector. Either choice hands the mission id and form id to
 * MainCoordinator for the next screen. The coordinator must call setSharedMapViews before
 * onViewCreated for the shared buttons and panel to be reset.
 */
package com.esri.responder.tennineone.screen.report.reportFormList.missionReport

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViews
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViewsCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import com.esri.responder.tennineone.common.util.putScreenArgs
import com.esri.responder.tennineone.common.util.putScreenArgsParcelable
import com.esri.responder.tennineone.common.util.toLocation
import com.esri.responder.tennineone.common.util.toast
import com.google.android.gms.location.LocationServices
import com.google.android.material.bottomsheet.BottomSheetDialog

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

class MissionReportFormListView : MviFragment<MissionReportFormListModel.ViewState, MissionReportFormListIntent.Action>(), SharedMapViewsCoordinator.SharedMapScreen {

    /**
     * Lazy on the fragment instance, so one adapter is built on first use and reused if the view
     * is recreated.
     */
    private val recyclerViewAdapter by lazy {
        MissionReportFormListAdapter { reportForm ->
            reportFormId = reportForm.id
            performAction(MissionReportFormListIntent.Action.ChooseReportForm(reportForm))
        }
    }

    private var reportFormId: String? = null
    /**
     * Stays null until setSharedMapViews is called; while null, onViewCreated leaves the shared
     * views alone and the custom location option only shows a toast.
     */
    private var sharedMapViews: SharedMapViews? = null

    override var toolbarState: NavigationHostActivity.ToolbarState? = null

    override fun setSharedMapViews(sharedMapViews: SharedMapViews) {
        this.sharedMapViews = sharedMapViews
    }

    override fun createMviComponent(): MviFragment.MviComponent<MissionReportFormListModel.ViewState, MissionReportFormListIntent.Action> {
        // arguments?. yields null when the fragment has no arguments bundle, so the parameter
        // handed to the model's factory may be null.
        val model = getKoin().get<MviModel<MissionReportFormListModel.ViewState, MissionReportFormListIntent.Action>>(named(Screen.MISSION_REPORT_FORM_LIST.name)) {
            parametersOf(arguments?.getRequiredScreenArgs(Screen.Args.MISSION_ID))
        }
        val intent = getKoin().get<MviIntent<MissionReportFormListIntent.Action>>(named(Screen.MISSION_REPORT_FORM_LIST.name))
        return MviFragment.MviComponent(model, intent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.report_form_list_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        sharedMapViews?.let {
            it.sharedFABs.resetDefaultState()
            SharedMapViews.SharedPanel.BottomSheetState(6).let { bottomSheetState ->
                it.sharedPanel.bottomSheetState = bottomSheetState
            }
        }

        requireView().findViewById<RecyclerView>(R.id.report_form_list_recyclerView).apply {
            adapter = recyclerViewAdapter
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }

        // The header section of the shared layout is not used by this screen and is always hidden.
        requireView().findViewById<LinearLayout>(R.id.report_form_list_header_layout).apply {
            visibility = View.GONE
        }
    }

    override fun render(viewState: MissionReportFormListModel.ViewState) {
        // The two branches are exclusive. The adapter is only updated when the list is non-empty,
        // so on an empty state the adapter keeps its previous items, hidden behind the empty
        // message.
        when {
            viewState.reportForms.isEmpty() -> {
                requireView().findViewById<TextView>(R.id.report_form_list_empty_textView).apply {
                    visibility = View.VISIBLE
                }
                requireView().findViewById<RecyclerView>(R.id.report_form_list_recyclerView).apply {
                    visibility = View.GONE
                }
            }
            viewState.reportForms.isNotEmpty() -> {
                requireView().findViewById<TextView>(R.id.report_form_list_empty_textView).apply {
                    visibility = View.GONE
                }
                requireView().findViewById<RecyclerView>(R.id.report_form_list_recyclerView).apply {
                    visibility = View.VISIBLE
                }

                recyclerViewAdapter.updateReportFormList(viewState.reportForms)
            }
        }

        // The action is read through getValue's callback, and ChooseReportForm is the only case
        // handled, opening the location selector for that form.
        viewState.action.getValue {
            when (it) {
                is MissionReportFormListIntent.Action.ChooseReportForm -> showLocationSelector(it)
            }
        }
    }

    private fun showLocationSelector(action: MissionReportFormListIntent.Action.ChooseReportForm) {
        val dialog = BottomSheetDialog(requireContext())

        // Inflated without a parent because the dialog becomes its host through setContentView
        // below.
        val locationSelectorLayout = requireActivity().layoutInflater.inflate(R.layout.report_form_location_selector_layout, null)

        locationSelectorLayout.findViewById<LinearLayout>(R.id.report_form_location_selector_custom_location_layout).setOnClickListener {
            // The sheet is dismissed before checking the map, so it closes even when the toast is
            // shown instead of navigating.
            dialog.dismiss()

            // A drop point can only be picked when the shared map is loaded
            if (sharedMapViews?.sharedMap?.mapView?.map != null) {
                MainCoordinator.showDestination(
                    Screen.DROP_POINT, Bundle().apply {
                        putScreenArgs(Screen.Args.MISSION_ID, action.reportForm.missionId)
                        putScreenArgs(Screen.Args.REPORT_FORM_ID, action.reportForm.id)
                        // Tells the drop point screen which result key its picked location belongs
                        // to.
                        putScreenArgs(Screen.Args.RESULT_KEY, "createReport")
                    }
                )
            } else {
                toast(getString(R.string.unavailable))
            }
        }

        locationSelectorLayout.findViewById<LinearLayout>(R.id.report_form_location_selector_device_location_layout).setOnClickListener {
            dialog.dismiss()

            val locationClient = LocationServices.getFusedLocationProviderClient(requireContext())
            // lastLocation can succeed with a null location, for example when the device has no
            // recent fix; then nothing happens and the user sees no message. No failure listener
            // is attached.
            locationClient.lastLocation.addOnSuccessListener { location ->
                if (location == null) return@addOnSuccessListener
                MainCoordinator.showDestination(
                    Screen.REPORT_FORM, Bundle().apply {
                        putScreenArgs(Screen.Args.MISSION_ID, action.reportForm.missionId)
                        putScreenArgs(Screen.Args.REPORT_FORM_ID, action.reportForm.id)
                        // Converted with toLocation so it can be stored as a Parcelable screen
                        // argument.
                        putScreenArgsParcelable(Screen.Args.LOCATION, location.toLocation())
                    }
                )
            }
        }

        // Content is set after both click listeners are wired, then the sheet is shown.
        dialog.setContentView(locationSelectorLayout)
        dialog.show()
    }
}
