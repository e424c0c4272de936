package com.esri.responder.tennineone

import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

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
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (fits(shownScreenName())) return
        Thread.sleep(20)
    }
    throw AssertionError("Still showing ${shownScreenName()} after $timeoutMillis ms")
}
