package com.esri.responder.tennineone

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.arcgis.OAuthManger
import com.google.android.material.tabs.TabLayout
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer

/**
 * Launches the app's start activity as the launcher does and runs the main looper until the splash
 * has handed over to another screen.
 */
fun launchApp(): ActivityController<NavigationHostActivity> {
    val controller = Robolectric.buildActivity(NavigationHostActivity::class.java).setup()
    controller.get().awaitScreen { it != "splashView" }
    return controller
}

/** The nav graph name of the screen shown, e.g. "portalLoginView". */
fun NavigationHostActivity.shownScreenName(): String? =
    getMainNavController().currentDestination?.id?.let { resources.getResourceEntryName(it) }

/** Runs the main looper until the screen shown fits, for at most timeoutMillis. */
fun NavigationHostActivity.awaitScreen(timeoutMillis: Long = 30_000, fits: (String?) -> Boolean) {
    awaitValue(timeoutMillis, { "Still showing ${shownScreenName()}" }) { if (fits(shownScreenName())) Unit else null }
}

/** Runs the main looper until read gives a value, for at most timeoutMillis. */
fun <T : Any> awaitValue(timeoutMillis: Long = 30_000, failure: () -> String = { "No value" }, read: () -> T?): T {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        read()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("${failure()} after $timeoutMillis ms")
}

/** Signs in to the server replacement as the portal login does, so that the app starts with a stored session. */
fun signInTo(server: StubServer) {
    KoinInjector.setKoinActivityContext(Robolectric.buildActivity(Activity::class.java).setup().get())
    val signedIn = CompletableFuture<Result<Unit>>()
    runBlocking(Dispatchers.IO) {
        KoinInjector.koin().get<OAuthManger>().loadPortal(server.portalUrl,
            { signedIn.complete(Result.success(Unit)) }, { signedIn.complete(Result.failure(it)) })
    }
    signedIn.get(30, TimeUnit.SECONDS).getOrThrow()
}

/** The fragment the navigation host shows. */
fun NavigationHostActivity.shownFragment(): Fragment =
    supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.fragments.last()

/** The views under this one (itself included) that fit. */
fun View.descendants(fits: (View) -> Boolean): List<View> =
    listOfNotNull(takeIf(fits)) + ((this as? ViewGroup)?.let { group ->
        (0 until group.childCount).flatMap { group.getChildAt(it).descendants(fits) }
    } ?: emptyList())

/** Taps the row of the shown list [listId] that holds a text view showing [text], once it shows. */
fun NavigationHostActivity.clickRow(listId: Int, text: String) {
    val row = awaitValue(failure = { "No row \"$text\"" }) {
        findViewById<View>(android.R.id.content).descendants { it.id == listId }.firstOrNull()?.let { list ->
            (list as RecyclerView).descendants { (it as? TextView)?.text?.toString() == text }.firstOrNull()
                ?.let { list.findContainingItemView(it) }
        }
    }
    row.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** From the mission list, opens the mission titled [title]: its overview, with the details tab. */
fun NavigationHostActivity.openMission(title: String) {
    clickRow(R.id.mission_list_recyclerView, title)
    awaitScreen { it == "missionOverviewView" }
}

/** From the mission overview, selects the tab at [index] (details, members and teams, materials, map areas). */
fun NavigationHostActivity.selectOverviewTab(index: Int) {
    awaitValue { findViewById<TabLayout>(R.id.mission_overview_tabLayout)?.getTabAt(index) }.select()
    shadowOf(Looper.getMainLooper()).idle()
}

/** From the mission overview, opens the mission's online map from the map areas tab. */
fun NavigationHostActivity.openMissionMap(mapTitle: String = "Flood") {
    selectOverviewTab(3)
    clickRow(R.id.map_areas_recyclerView, mapTitle)
    awaitScreen { it == "missionMapScreen" }
}
