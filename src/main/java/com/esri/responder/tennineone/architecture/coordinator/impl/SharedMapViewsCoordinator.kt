package com.esri.responder.tennineone.architecture.coordinator.impl

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.architecture.coordinator.Coordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.CoordinatorNavigator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * A map screen that shows its panel screens itself: in the bottom panel (the fragment container
 * containerId), each made from its Koin view definition and handed the shared map views. It is
 * MainCoordinator's sub-coordinator while its view exists; other screens are left to
 * MainCoordinator's navigator. Back goes through the panel screens, then closes the panel.
 */
abstract class SharedMapViewsCoordinator<VS : MviModel.ViewState, A : MviIntent.Action> :
    MviFragment<VS, A>(), Coordinator {

    enum class BottomNavItem { NONE, MESSAGES, TASKS, REPORT_FORMS }

    /** A panel screen, given the shared map views before it is shown. */
    interface SharedMapScreen {
        fun setSharedMapViews(sharedMapViews: SharedMapViews)
    }

    abstract val containerId: Int

    lateinit var sharedMapViews: SharedMapViews
        private set

    private class BottomNavEntry(val screen: Screen, val screenArgs: Bundle, val menuResId: Int)

    private val bottomNavEntries = mutableMapOf<BottomNavItem, BottomNavEntry>()
    private var currentBottomNavItem = BottomNavItem.NONE
    private val navigationResults = mutableMapOf<String, Any?>()

    // The map and view states kept while the view is gone (the map can be in one view only).
    private var savedMapState: Pair<ArcGISMap?, Bundle>? = null

    /**
     * Called from onViewCreated with the views just made: the panel screens kept across a new view
     * get them too.
     */
    fun initSharedMapViews(sharedMapViews: SharedMapViews) {
        this.sharedMapViews = sharedMapViews
        childFragmentManager.fragments.forEach { (it as? SharedMapScreen)?.setSharedMapViews(sharedMapViews) }
        savedMapState?.let { (map, state) -> sharedMapViews.restoreState(map, state) }
        savedMapState = null
        sharedMapViews.addOnShowBottomNavigationListener { menuItem ->
            bottomNavEntries.entries.firstOrNull { it.value.menuResId == menuItem.itemId }
                ?.let { showBottomNavigationItem(it.key) }
        }
        start()
        if (returnedFromCompletedReport) {
            // The screen that led to the completed report is out of date.
            returnedFromCompletedReport = false
            resetAndShowCurrentBottomNavigationItem()
        }
    }

    override fun onDestroyView() {
        if (this::sharedMapViews.isInitialized) {
            savedMapState = sharedMapViews.saveState()
        }
        super.onDestroyView()
    }

    fun updateToolbarState(state: NavigationHostActivity.ToolbarState) {
        (activity as? NavigationHostActivity)?.updateToolbar(state)
    }

    fun setBottomNavigationItem(item: BottomNavItem, screen: Screen, screenArgs: Bundle, menuResId: Int) {
        bottomNavEntries[item] = BottomNavEntry(screen, screenArgs, menuResId)
    }

    /**
     * Shows the item's screen as the only panel screen; NONE leaves the panel empty.
     */
    fun showBottomNavigationItem(item: BottomNavItem) {
        currentBottomNavItem = item
        childFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val entry = bottomNavEntries[item] ?: return
        sharedMapViews.checkItem(entry.menuResId)
        showPanelScreen(entry.screen, Bundle(entry.screenArgs))
    }

    /**
     * Back to the current item's own screen; with no item the panel closes.
     */
    fun resetAndShowCurrentBottomNavigationItem() {
        if (currentBottomNavItem == BottomNavItem.NONE) {
            closePanel()
        } else {
            showBottomNavigationItem(currentBottomNavItem)
        }
    }

    private fun closePanel() {
        childFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        currentBottomNavItem = BottomNavItem.NONE
        sharedMapViews.uncheckAllMenuItems()
        if (sharedMapViews.sharedPanel.isPanelShown) {
            sharedMapViews.sharedPanel.panelToggleShownOrHidden()
        }
    }

    private fun showPanelScreen(screen: Screen, args: Bundle) {
        val fragment = KoinInjector.koin().get<MviFragment<*, *>>(named(screen.name)) { parametersOf(args) }
        // Before it is added: panel screens read the shared views when their view is made.
        (fragment as? SharedMapScreen)?.setSharedMapViews(sharedMapViews)
        childFragmentManager.beginTransaction()
            .replace(containerId, fragment)
            .addToBackStack(screen.name)
            .commit()
        childFragmentManager.executePendingTransactions()
        sharedMapViews.sharedPanel.showPanelIfHidden()
    }

    override fun start() {
        MainCoordinator.pushCoordinator(this)
    }

    override fun showDestination(destination: CoordinatorNavigator.Destination, args: Bundle?): Boolean {
        if (destination !in panelScreens || view == null) return false
        showPanelScreen(destination as Screen, args ?: Bundle())
        return true
    }

    override fun showPreviousDestination(): Boolean {
        if (view == null) return false
        return when (childFragmentManager.backStackEntryCount) {
            0 -> false
            1 -> {
                closePanel()
                true
            }
            else -> childFragmentManager.popBackStackImmediate()
        }
    }

    override fun <T> showPreviousDestinationWithResult(key: String, value: T): Boolean {
        navigationResults[key] = value
        return showPreviousDestination()
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun <T> getNavigationResult(key: String): T? = navigationResults.remove(key) as T?

    companion object {
        private val panelScreens = setOf(
            Screen.MISSION_MESSAGES, Screen.TASK_LIST, Screen.TASK_DETAILS, Screen.REPORT_FORM_LIST,
            Screen.REPORT_DETAILS, Screen.DROP_POINT, Screen.CREATE_GEOMESSAGE, Screen.SKETCH_DETAILS,
            Screen.MAP_ELEMENT_DETAILS, Screen.MULTI_ITEM_DETAILS, Screen.LAYERS_TOOL, Screen.MEASURE,
            Screen.MEMBER_DETAILS
        )

        private var returnedFromCompletedReport = false

        fun setReturnedFromCompletedReport(value: Boolean) {
            returnedFromCompletedReport = value
        }
    }
}
