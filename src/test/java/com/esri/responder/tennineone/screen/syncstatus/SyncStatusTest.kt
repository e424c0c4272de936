/*
 * Drives the sync status dialogs by writing states straight into the mission server's
 * serverSyncProgress, with no real sync running. The test signs in to a StubServer and stores a
 * session reduced to the first listed mission before the app launches. It then sets Synchronizing
 * and SyncComplete in turn, and after each one waits for the dialog fragments that appear or go
 * away. Here awaitScreen serves as a wait on any condition, not only a screen name.
 */
package com.esri.responder.tennineone.screen.syncstatus

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.common.SyncItem
import com.esri.responder.tennineone.architecture.database.entity.common.SyncState
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.missionServer.MissionServerMediator
import com.esri.responder.tennineone.architecture.network.missionServer.impl.MissionServer
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.awaitScreen
import com.esri.responder.tennineone.awaitValue
import com.esri.responder.tennineone.launchApp
import com.esri.responder.tennineone.screen.syncstatus.complete.SyncCompleteView
import com.esri.responder.tennineone.signInTo
import com.esri.responder.tennineone.screen.syncstatus.synchronizing.SynchronizingView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.qualifier.named
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

/**
 * The mission server's sync progress, as MainCoordinator follows it: the synchronizing dialog is
 * shown while a sync runs and goes away when it completes, and the counts of the sync are shown.
 */
@RunWith(RobolectricTestRunner::class)
class SyncStatusTest {

    /**
     * The server is created with the test instance, so each test gets its own, and tearDown stops
     * it.
     */
    private val server = StubServer().start(0)

    @After
    fun tearDown() = server.stop()

    @Test
    fun aMissionSyncShowsTheSynchronizingDialogAndThenItsCounts() {
        signInTo(server)
        // The mission the sync is for is the session's current mission.
        val mission = runBlocking(Dispatchers.IO) { KoinInjector.koin().get<ResponderNetworkMediator>().getMissions().first() }
        val sessions = KoinInjector.koin().get<ResponderSessionInfoRepository>()
        sessions.update(sessions.sessionInfo!!.reduce(mission))
        val activity: NavigationHostActivity = launchApp().get()

        // The states the mission server's sync of stored items goes through.
        val missionServer = KoinInjector.koin().get<MissionServerMediator>(named("MissionServer")) as MissionServer
        missionServer.serverSyncProgress.value = SyncState.Synchronizing
        activity.awaitScreen { synchronizingDialog(activity)?.dialog?.isShowing == true }

        // With counts 2, 1 and 3, the message expected below is "Messages: 2 of 3 synced"; the 1
        // does not appear in it.
        missionServer.serverSyncProgress.value = SyncState.SyncComplete(listOf(SyncItem.ChatMessageSync(2, 1, 3)))
        activity.awaitScreen { synchronizingDialog(activity) == null }
        // awaitValue retries until exactly one SyncCompleteView fragment exists and its dialog is
        // an AlertDialog.
        val counts = awaitValue { activity.supportFragmentManager.fragments.filterIsInstance<SyncCompleteView>().singleOrNull()?.dialog as? AlertDialog }
        activity.awaitScreen { counts.findViewById<TextView>(android.R.id.message)?.text?.toString() == "Messages: 2 of 3 synced" }
    }

    /**
     * Returns null once no SynchronizingView fragment is attached, which is how the wait after
     * SyncComplete tells that the dialog has gone.
     */
    private fun synchronizingDialog(activity: NavigationHostActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<SynchronizingView>().firstOrNull()
}
