package com.esri.responder.tennineone

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: starts the app on Robolectric and prints the first screen shown
 * after the splash with its toolbar title. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun start() {
        val activity = launchApp().get()
        println("Screen shown: ${activity.shownScreenName()}")
        println("Toolbar title: ${activity.supportActionBar?.title}")
    }
}
