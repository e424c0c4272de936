/*
 * Fragment that sends user actions to the mission list model and renders its state. Pulls on the
 * swipe layout become Refresh and taps on the adapter become ViewMission. render maps each state
 * back onto the spinner, the list and navigation.
 */
package com.esri.responder.tennineone.screen.missionList

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.common.util.putScreenArgs
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named

/**
 * The missions of the signed-in user, newest first; pull to refresh, tap to open the mission's
 * overview.
 */
class MissionListView : MviFragment<MissionListModel.ViewState, MissionListIntent.Action>() {

    override val toolbarState by lazy {
        NavigationHostActivity.ToolbarState(
            title = getString(R.string.missions),
            showSettingsButton = true,
            showConnectionStatus = true
        )
    }

    /**
     * Created with the fragment, so it outlives each view. The tap sends ViewMission instead of
     * navigating, which lets the model update the session first.
     */
    private val missionListAdapter = MissionListAdapter { mission ->
        performAction(MissionListIntent.Action.ViewMission(mission))
    }

    /**
     * Both objects come from Koin under the same MISSION_LIST qualifier; their types follow from
     * the MviComponent constructor.
     */
    override fun createMviComponent(): MviComponent<MissionListModel.ViewState, MissionListIntent.Action> =
        MviComponent(
            getKoin().get(named(Screen.MISSION_LIST.name)),
            getKoin().get(named(Screen.MISSION_LIST.name))
        )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.mission_list_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.mission_list_recyclerView).adapter = missionListAdapter
        view.findViewById<SwipeRefreshLayout>(R.id.mission_list_swipeRefreshLayout).setOnRefreshListener {
            performAction(MissionListIntent.Action.Refresh)
        }
    }

    override fun onDestroyView() {
        // Detaching drops the RecyclerView's reference to an adapter that lives as long as the
        // fragment, while the view is destroyed.
        requireView().findViewById<RecyclerView>(R.id.mission_list_recyclerView).adapter = null
        super.onDestroyView()
    }

    /**
     * Called for every state. The spinner follows isLoading, and the adapter receives the whole
     * list each time.
     */
    override fun render(viewState: MissionListModel.ViewState) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.mission_list_swipeRefreshLayout).isRefreshing =
            viewState.isLoading
        missionListAdapter.updateData(viewState.missions)

        viewState.error.getValue { MainCoordinator.handleNetworkErrorMessage(it) }

        // Navigation is driven by state rather than by the tap, so the overview opens only after
        // the model has written the session.
        viewState.viewMission.getValue { mission ->
            MainCoordinator.showDestination(Screen.MISSION_OVERVIEW, Bundle().apply {
                putScreenArgs(Screen.Args.MISSION_ID, mission.id)
            })
        }
    }
}
