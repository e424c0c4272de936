/*
 * Hosts a two-tab pager with a layers page and a legend page for one mission inside the shared map
 * screen, and sets the toolbar from the mission title. The host must call setSharedMapViews before
 * the view is created, because onViewCreated reads sharedMapViews to reset the shared buttons, set
 * the bottom sheet and hand the same views to both pages. The mission id taken from the arguments
 * is passed to each page and to the Koin lookup that builds the MVI component.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager2.widget.ViewPager2

import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViews
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViewsCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import com.esri.responder.tennineone.common.util.putScreenArgs
import com.esri.responder.tennineone.common.view.PagerAdapter
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.layers.LayersView
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.legend.LegendView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

class LayersToolView : MviFragment<LayersToolModel.ViewState, LayersToolIntent.Action>(),
    SharedMapViewsCoordinator.SharedMapScreen {

    /**
     * Replaced on every render; nothing else in this class writes it.
     */
    override lateinit var toolbarState: NavigationHostActivity.ToolbarState

    private lateinit var missionId: String

    private lateinit var sharedMapViews: SharedMapViews

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If arguments is null, the !! throws, so the fragment must be created with a bundle
        // holding MISSION_ID.
        missionId = arguments?.getRequiredScreenArgs(Screen.Args.MISSION_ID)!!
    }

    /**
     * Both parts come from Koin under the same LAYERS_TOOL qualifier, and only the first receives
     * the mission id as a parameter.
     */
    override fun createMviComponent(): MviComponent<LayersToolModel.ViewState, LayersToolIntent.Action> =
        MviComponent(
            getKoin().get(named(Screen.LAYERS_TOOL.name)) {
                parametersOf(arguments?.getRequiredScreenArgs(Screen.Args.MISSION_ID))
            },
            getKoin().get(named(Screen.LAYERS_TOOL.name))
        )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.tab_viewpager_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        sharedMapViews.sharedFABs.resetDefaultState()
        // 6 is the half-expanded bottom sheet state
        sharedMapViews.sharedPanel.bottomSheetState = SharedMapViews.SharedPanel.BottomSheetState(6)

        // Each page gets its own bundle with the same mission id and the same sharedMapViews
        // instance, so both pages act on one shared panel and one set of buttons.
        val layersView = LayersView().apply {
            arguments = Bundle().apply {
                putScreenArgs(Screen.Args.MISSION_ID, missionId)
            }
            setSharedMapViews(sharedMapViews)
        }

        val legendView = LegendView().apply {
            arguments = Bundle().apply {
                putScreenArgs(Screen.Args.MISSION_ID, missionId)
            }
            setSharedMapViews(sharedMapViews)
        }

        // The order of this list fixes the tab positions used below, with layers at 0 and legend
        // at 1.
        requireView().findViewById<ViewPager2>(R.id.tab_viewpager_viewPager).adapter =
            PagerAdapter(requireActivity(), listOf(layersView, legendView))

        TabLayoutMediator(
            requireView().findViewById<TabLayout>(R.id.tab_viewpager_tabLayout),
            requireView().findViewById<ViewPager2>(R.id.tab_viewpager_viewPager),
            TabLayoutMediator.TabConfigurationStrategy { tab, position ->
                tab.text = when (position) {
                    // Any position above 1 throws, so a page added to the adapter list needs a
                    // matching case here.
                    0 -> getString(R.string.layers)
                    1 -> getString(R.string.legend)
                    else -> throw IllegalArgumentException("Unknown viewPager position")
                }
            }).attach()
    }

    /**
     * Only the toolbar reacts to state, with the mission title as the title and a fixed subtitle.
     */
    override fun render(viewState: LayersToolModel.ViewState) {
        toolbarState = NavigationHostActivity.ToolbarState(
            title = viewState.missionTitle,
            subTitle = getString(R.string.mission_layers),
            showBackButton = true
        )
    }

    /**
     * This has to run before onViewCreated, because that method reads this lateinit field and
     * fails if it was never set.
     */
    override fun setSharedMapViews(sharedMapViews: SharedMapViews) {
        this.sharedMapViews = sharedMapViews
    }
}
