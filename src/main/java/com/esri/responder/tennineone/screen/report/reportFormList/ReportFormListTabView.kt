/*
 * Fragment that shows a mission's report form lists in two tabs, mission reports and sensor
 * reports, under a toolbar titled with the mission title from the model's view state. The mission
 * id is read from the arguments in onCreateView and copied into both child list fragments and into
 * the model's construction parameters. setSharedMapViews has to be called before onViewCreated,
 * which resets the shared FABs and half-expands the shared bottom sheet, and before onStart, which
 * passes the same map views to both child lists. A "createReport" navigation result opens the
 * report form screen for that form and location.
 */
package com.esri.responder.tennineone.screen.report.reportFormList

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViews
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViewsCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import com.esri.responder.tennineone.common.util.putScreenArgs
import com.esri.responder.tennineone.common.util.putScreenArgsParcelable
import com.esri.responder.tennineone.common.view.PagerAdapter
import com.esri.responder.tennineone.screen.report.reportFormList.missionReport.MissionReportFormListView
import com.esri.responder.tennineone.screen.report.reportFormList.sensorReport.SensorReportFormListView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.launch
import org.koin.android.ext.android.get
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

class ReportFormListTabView :
    MviFragment<ReportFormListTabModel.ViewState, ReportFormListTabIntent.Action>(),
    SharedMapViewsCoordinator.SharedMapScreen {

    /**
     * Set in render on each view state, so it stays uninitialised until the first render.
     */
    override lateinit var toolbarState: NavigationHostActivity.ToolbarState
    private lateinit var sharedMapViews: SharedMapViews

    private lateinit var missionId: String

    /**
     * Built on first access, which happens in onViewCreated after onCreateView has set missionId;
     * touching it earlier throws because missionId is lateinit.
     */
    private val missionReportsView: MissionReportFormListView by lazy {
        MissionReportFormListView().apply {
            arguments = Bundle().apply {
                putScreenArgs(Screen.Args.MISSION_ID, missionId)
            }
        }
    }
    private val sensorReportsView: SensorReportFormListView by lazy {
        SensorReportFormListView().apply {
            arguments = Bundle().apply {
                putScreenArgs(Screen.Args.MISSION_ID, missionId)
            }
        }
    }

// region Mvi Implementation
    override fun createMviComponent():
        MviFragment.MviComponent<ReportFormListTabModel.ViewState, ReportFormListTabIntent.Action> =
        MviFragment.MviComponent(
            get<MviModel<ReportFormListTabModel.ViewState, ReportFormListTabIntent.Action>>(
                named(Screen.REPORT_FORM_LIST.name)
            ) {
                // The mission id becomes the model's parameter; if arguments is null, the
                // parameter passed is null.
                parametersOf(
                    arguments?.let {
                        getRequiredScreenArgs(
                            it,
                            Screen.Args.MISSION_ID
                        )
                    }
                )
            },
            get<MviIntent<ReportFormListTabIntent.Action>>(named(Screen.REPORT_FORM_LIST.name))
        )
// endregion

// region Fragment Lifecycle
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Must run before the lazy child fragments are first used, since they copy missionId into
        // their own arguments.
        missionId = getRequiredScreenArgs(arguments, Screen.Args.MISSION_ID)
        return inflater.inflate(R.layout.report_form_list_tab_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Half-expand Bottom Sheet
        sharedMapViews.sharedFABs.resetDefaultState()
        sharedMapViews.sharedPanel.bottomSheetState =
            SharedMapViews.SharedPanel.BottomSheetState(
                BottomSheetBehavior.STATE_HALF_EXPANDED
            )

        // Add Tabs
        requireView().findViewById<ViewPager2>(R.id.tab_viewpager_viewPager).run {
            // Position 0 is the mission list and 1 the sensor list; the tab titles below depend on
            // this order.
            adapter = PagerAdapter(
                requireActivity(),
                listOf(missionReportsView, sensorReportsView)
            )
        }
        TabLayoutMediator(
            requireView().findViewById<TabLayout>(R.id.tab_viewpager_tabLayout),
            requireView().findViewById<ViewPager2>(R.id.tab_viewpager_viewPager)
        ) { tab, position ->
            tab.text = when (position) {
                // Any position other than 0 or 1 throws, so adding a third page also needs a title
                // here.
                0 -> getString(R.string.mission_reports)
                1 -> getString(R.string.sensor_reports)
                else -> throw IllegalArgumentException("Unknown viewPager position")
            }
        }.attach()

        // Handle Create Report Form flow
        parentJob.scope(CoroutineDispatchers.UI).launch {
            // The cast assumes the "createReport" result is a report form id paired with a
            // location; a null result opens nothing.
            @Suppress("UNCHECKED_CAST")
            (MainCoordinator.getNavigationResult("createReport")
                as Pair<String, Location>?)?.let { (reportFormId, location) ->
                MainCoordinator.showDestination(
                    Screen.REPORT_FORM,
                    Bundle().apply {
                        // The mission id is read again from the arguments, not from missionId, so
                        // a null arguments bundle puts null here.
                        putScreenArgs(
                            Screen.Args.MISSION_ID,
                            arguments?.let { getRequiredScreenArgs(it, Screen.Args.MISSION_ID) }
                        )
                        putScreenArgs(
                            Screen.Args.REPORT_FORM_ID,
                            reportFormId
                        )
                        putScreenArgsParcelable(
                            Screen.Args.LOCATION,
                            location
                        )
                    }
                )
            }
        }
    }

    /**
     * Runs on every start, so the child lists get the map views again each time; if
     * setSharedMapViews has not run, the lateinit access throws.
     */
    override fun onStart() {
        super.onStart()
        missionReportsView.setSharedMapViews(sharedMapViews)
        sensorReportsView.setSharedMapViews(sharedMapViews)
    }
// endregion

    override fun render(viewState: ReportFormListTabModel.ViewState) {
        // Setup Toolbar
        toolbarState = NavigationHostActivity.ToolbarState(
            title = viewState.missionTitle,
            subTitle = getString(R.string.reports),
            showBackButton = true
        )
    }

    /**
     * Both onViewCreated and onStart read the stored views, so this must be called before either.
     */
    override fun setSharedMapViews(sharedMapViews: SharedMapViews) {
        this@ReportFormListTabView.sharedMapViews = sharedMapViews
    }
}
