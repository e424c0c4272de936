/*
 * Turns Screen requests into NavController navigation and back again: showDestination looks a
 * screen up in destinations and navigates to its graph id, and the listener set in init maps each
 * new graph id back to a Screen. The replacement FragmentFactory sends the nav host's fragment
 * creation through Koin first. Results travel through the SavedStateHandle of back stack entries:
 * a value set on the previous entry is read once by that entry after the pop. The activity's
 * fragment manager and nav controller must exist when this object is built, since init uses both.
 */
package com.esri.responder.tennineone.architecture.coordinator.navigator.impl

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.fragment.FragmentNavigator
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.navigator.CoordinatorNavigator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.util.putScreenArgsSerializable
import kotlinx.coroutines.withContext
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * Shows the activity-level screens as destinations of the activity's nav graph. A screen with a
 * view definition in Koin is created through it; onDestinationChanged hears of every screen shown.
 */
class JetPackNavigator(
    private val activity: NavigationHostActivity,
    private val onDestinationChanged: (Screen) -> Unit
) : CoordinatorNavigator {

    /**
     * Screens missing here cannot be shown by this navigator and make showDestination throw.
     * MISSION_MAP and SKETCH_TOOL share one graph id, and the reverse lookup finds MISSION_MAP
     * first, so that id is always reported as MISSION_MAP.
     */
    private val destinations = mapOf(
        Screen.SPLASH to R.id.splashView,
        Screen.PORTAL_LOGIN to R.id.portalLoginView,
        Screen.MISSION_LIST to R.id.missionListView,
        Screen.MISSION_OVERVIEW to R.id.missionOverviewView,
        Screen.MISSION_MAP to R.id.missionMapScreen,
        Screen.SKETCH_TOOL to R.id.missionMapScreen,
        Screen.CHAT_CONVERSATION to R.id.chatConversationView,
        Screen.CHAT_DETAILS to R.id.chatDetailsView,
        Screen.MEMBER_DETAILS to R.id.memberDetailsView,
        Screen.REPORT_FORM to R.id.reportFormView,
        Screen.SETTINGS_OVERVIEW to R.id.settingsView,
        Screen.SETTINGS_ABOUT to R.id.aboutView,
        Screen.SETTINGS_QR_CODE to R.id.qrCodeView,
        Screen.SETTINGS_GOTENNA to R.id.goTennaSettingsView,
        Screen.PLACEHOLDER to R.id.placeholderView
    )

    private val nav: NavController
        get() = activity.getMainNavController()

    init {
        // Kept before it is replaced, so a class name with no Koin definition is still made the
        // default way.
        val defaultFactory = activity.supportFragmentManager.fragmentFactory
        activity.supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                createFromDefinition(className) ?: defaultFactory.instantiate(classLoader, className)
        }
        // Graph ids not in destinations are not reported.
        nav.addOnDestinationChangedListener { _, destination, _ ->
            screenOf(destination.id)?.let(onDestinationChanged)
        }
    }

    private fun screenOf(destinationId: Int): Screen? =
        destinations.entries.firstOrNull { it.value == destinationId }?.key

    /**
     * The arguments are set by the navigation after creation, so the definition gets an empty
     * Bundle.
     */
    private fun createFromDefinition(className: String): Fragment? {
        // Finds the graph destination whose fragment class has this name; a class not in the graph
        // gives null and falls back to the default factory.
        val destinationId = nav.graph
            .firstOrNull { (it as? FragmentNavigator.Destination)?.className == className }?.id
            ?: return null
        val screen = screenOf(destinationId) ?: return null
        // getOrNull gives null when no definition is named for the screen, so the default factory
        // is used.
        return KoinInjector.koin().getOrNull<MviFragment<*, *>>(named(screen.name)) { parametersOf(Bundle()) }
    }

    override fun showDestination(destination: CoordinatorNavigator.Destination, args: Bundle?) {
        val screen = destination as? Screen
        // A destination that is not a Screen, or a panel screen such as TASK_LIST, throws here.
        val destinationId = screen?.let { destinations[it] }
            ?: throw IllegalArgumentException("No navigation destination for $destination")
        val current = nav.currentDestination?.id

        // The splash is the graph's start: shown already, it is not stacked a second time.
        if (screen == Screen.SPLASH && current == R.id.splashView) {
            // No navigation happens, so the listener would not fire; the callback is called
            // directly.
            onDestinationChanged(screen)
            return
        }

        // A Bundle passed in is used as it is, so the SCREEN key added below also lands in the
        // caller's own Bundle.
        val navArgs = args ?: Bundle()
        // GoTennaSettingsViewArgs requires the screen it is shown for.
        if (screen == Screen.SETTINGS_GOTENNA && !navArgs.containsKey(Screen.Args.SCREEN.key)) {
            navArgs.putScreenArgsSerializable(Screen.Args.SCREEN, screen)
        }
        // The splash hands over to the first screen and does not stay on the back stack.
        val options = if (current == R.id.splashView) {
            // The inclusive pop removes the splash itself, so back from the first real screen does
            // not return to it.
            NavOptions.Builder().setPopUpTo(R.id.splashView, true).build()
        } else null

        nav.navigate(destinationId, navArgs, options)
    }

    override fun showPreviousDestination() {
        // popBackStack returns false when nothing is left to pop, and the activity then handles
        // back.
        if (!nav.popBackStack()) {
            activity.navigationOnBackPressed()
        }
    }

    override fun currentDestination(): CoordinatorNavigator.Destination? =
        nav.currentDestination?.id?.let { screenOf(it) }

    override fun <T> setNavigationResult(key: String, value: T) {
        // Stored on the entry below the current one, so it must be set before
        // showPreviousDestination pops; with no previous entry the value is dropped.
        nav.previousBackStackEntry?.savedStateHandle?.set(key, value)
    }

    /**
     * NavController is used on the main thread, hence the UI dispatcher; remove makes each result
     * readable once, so a second read gives null.
     */
    override suspend fun <T> getNavigationResult(key: String): T? = withContext(CoroutineDispatchers.UI) {
        nav.currentBackStackEntry?.savedStateHandle?.remove<T>(key)
    }

    override fun resetToStartDestination() {
        activity.restartNavController()
    }

    override fun clearToDestination(destination: Screen) {
        val destinationId = destinations[destination]
            ?: throw IllegalArgumentException("No navigation destination for $destination")
        // Pops down to the destination and keeps it; this returns false when it is not on the back
        // stack, and the screen is then shown fresh with no arguments.
        if (!nav.popBackStack(destinationId, false)) {
            showDestination(destination)
        }
    }
}
