/*
 * Checks the app from a cold start against a StubServer. The first test signs in through the
 * portal URL screen and expects the mission list to open and a session to be stored, then
 * relaunches and expects the mission list to open directly. The second enters an unreachable host
 * and waits for the connection error while the login screen stays shown. JUnit builds a new
 * instance for each test, so each test starts its own server, and stopServer stops it afterwards.
 */
package com.esri.responder.tennineone

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private val server = StubServer().start(0)

    @After
    fun stopServer() = server.stop()

    /**
     * Fills the URL field and clicks continue, as a user would. The outcome comes later, so
     * callers wait with awaitScreen.
     */
    private fun NavigationHostActivity.signIn(url: String) {
        findViewById<EditText>(R.id.portal_url_editText).setText(url)
        findViewById<Button>(R.id.portal_url_continue_button).performClick()
    }

    @Test
    fun signInFromTheStartStoresTheSessionAndARestartOpensTheMissionList() {
        val first = launchApp()
        assertEquals("portalLoginView", first.get().shownScreenName())

        first.get().signIn(server.portalUrl)
        first.get().awaitScreen { it == "missionListView" }
        // Reads the repository through the app's Koin container, which is the store the relaunch
        // depends on.
        assertNotNull(KoinInjector.koin().get<ResponderSessionInfoRepository>().sessionInfo)
        // The first activity is taken through pause, stop and destroy before the second launch, so
        // the screen the second launch picks can come only from stored state.
        first.pause().stop().destroy()

        val second = launchApp()
        assertEquals("missionListView", second.get().shownScreenName())
    }

    @Test
    fun aWrongPortalUrlShowsTheNoConnectionError() {
        // An unknown host (the tests' hosts file knows loopback only): the code's no-connection case.
        val activity = launchApp().get()
        activity.signIn("http://portal.invalid/portal")

        val error = activity.findViewById<TextView>(R.id.portal_url_error_textView)
        val expected = activity.getString(R.string.portal_connection_error_message)
        // Waits for the text instead of asserting at once, because the error appears only after
        // the sign-in attempt finishes.
        activity.awaitScreen { error.text?.toString() == expected }
        assertEquals("portalLoginView", activity.shownScreenName())
    }
}
