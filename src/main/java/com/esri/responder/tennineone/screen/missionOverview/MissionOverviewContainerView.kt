/*
 * Builds the mission overview's tab bar once from the model's tab list and swaps child fragments
 * in one content container as tabs are selected. The model is created with the mission id from the
 * arguments. The first render adds the tabs and the selection listener, then selects the tab whose
 * fragment is already in the container, or else the first tab. Each selection goes through
 * showTab, which skips a fragment that is already added and otherwise replaces the container's
 * content. Later renders change nothing.
 */
package com.esri.responder.tennineone.screen.missionOverview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import com.esri.responder.tennineone.common.util.putScreenArgs
import com.google.android.material.tabs.TabLayout
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * Hosts the mission's sub-screens as tabs; each tab's fragment comes from its Koin view definition
 * with the mission id as its arguments. The shown tab sets the toolbar.
 */
class MissionOverviewContainerView :
    MviFragment<MissionOverviewContainerModel.ViewState, MissionOverViewContainerIntent.Action>() {

    /**
     * The container sets no toolbar of its own.
     */
    override val toolbarState: NavigationHostActivity.ToolbarState? = null

    override fun createMviComponent(): MviComponent<MissionOverviewContainerModel.ViewState, MissionOverViewContainerIntent.Action> =
        MviComponent(
            getKoin().get(named(Screen.MISSION_OVERVIEW.name)) {
                // The mission id must be in the arguments. It is the model's only parameter.
                parametersOf(arguments.getRequiredScreenArgs(Screen.Args.MISSION_ID))
            },
            getKoin().get(named(Screen.MISSION_OVERVIEW.name))
        )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.mission_overview_container_layout, container, false)

    override fun render(viewState: MissionOverviewContainerModel.ViewState) {
        val tabLayout = requireView().findViewById<TabLayout>(R.id.mission_overview_tabLayout)
        // Later state emissions leave the tabs and the listener untouched. Without this guard,
        // each render would append another four tabs and another listener.
        if (tabLayout.tabCount > 0) return

        // Tabs are added unselected, so none is selected before the listener exists. The Screen
        // stored as the tag tells the listener which fragment to show.
        viewState.tabs.forEach { screen -> tabLayout.addTab(tabLayout.newTab().setText(tabTitle(screen)).setTag(screen), false) }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Uses the mission id from the first render's state, captured by this listener.
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.tag as Screen, viewState.missionId)
            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })
        // After recreation, the child fragment manager restores the last shown fragment under its
        // screen-name tag. Example: a restored tag of "MISSION_MATERIALS" gives index 2, so the
        // third tab is selected. When nothing is shown, -1 is raised to 0 and the first tab is
        // selected. Selecting the tab triggers showTab, which then finds the restored fragment and
        // leaves it alone.
        val shown = childFragmentManager.findFragmentById(R.id.mission_overview_content_layout)?.tag
        val selected = viewState.tabs.indexOfFirst { it.name == shown }.coerceAtLeast(0)
        tabLayout.getTabAt(selected)?.select()
    }

    private fun showTab(screen: Screen, missionId: String) {
        // Keeps the fragment already attached under this tag, with its state, instead of creating
        // a new one.
        if (childFragmentManager.findFragmentByTag(screen.name)?.isAdded == true) return
        // The tab's fragment is whichever MviFragment Koin has registered under the screen's name.
        // It receives a Bundle holding only the mission id.
        val fragment = getKoin().get<MviFragment<*, *>>(named(screen.name)) {
            parametersOf(Bundle().putScreenArgs(Screen.Args.MISSION_ID, missionId))
        }
        // The screen name becomes the fragment tag, which the guard above and render's restore
        // lookup both depend on.
        childFragmentManager.beginTransaction()
            .replace(R.id.mission_overview_content_layout, fragment, screen.name)
            .commit()
    }

    private fun tabTitle(screen: Screen): String = when (screen) {
        Screen.MISSION_DETAILS -> getString(R.string.mission_details)
        Screen.MISSION_MEMBERS_AND_TEAMS -> getString(R.string.mission_teams_and_members)
        Screen.MISSION_MATERIALS -> getString(R.string.mission_materials)
        Screen.MISSION_MAP_AREAS -> getString(R.string.map_areas)
        else -> screen.label
    }
}
