package com.esri.responder.tennineone.screen.syncstatus

import android.app.Activity
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.common.SyncState
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.arcgis.OAuthManger
import com.esri.responder.tennineone.architecture.network.missionServer.MissionServerMediator
import com.esri.responder.tennineone.architecture.network.missionServer.impl.MissionServer
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.awaitScreen
import com.esri.responder.tennineone.launchApp
import com.esri.responder.tennineone.screen.syncstatus.synchronizing.SynchronizingView
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.qualifier.named
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

/**
 * The mission server's sync progress, as MainCoordinator follows it: the synchronizing dialog is
 * shown while a sync runs and goes away when it completes.
 */
@RunWith(RobolectricTestRunner::class)
class SyncStatusTest {

    private val server = StubServer().start(0)

    @After
    fun tearDown() = server.stop()

    @Test
    fun aMissionSyncShowsAndThenDismissesTheSynchronizingDialog() {
        KoinInjector.setKoinActivityContext(Robolectric.buildActivity(Activity::class.java).setup().get())
        val signedIn = CompletableFuture<Result<Unit>>()
        runBlocking(Dispatchers.IO) {
            KoinInjector.koin().get<OAuthManger>().loadPortal(server.portalUrl,
                { signedIn.complete(Result.success(Unit)) }, { signedIn.complete(Result.failure(it)) })
        }
        signedIn.get(30, TimeUnit.SECONDS).getOrThrow()
        // The mission the sync is for is the session's current mission.
        val mission = runBlocking(Dispatchers.IO) { KoinInjector.koin().get<ResponderNetworkMediator>().getMissions().first() }
        val sessions = KoinInjector.koin().get<ResponderSessionInfoRepository>()
        sessions.update(sessions.sessionInfo!!.reduce(mission))
        val activity: NavigationHostActivity = launchApp().get()

        // The states the mission server's sync of stored items goes through.
        val missionServer = KoinInjector.koin().get<MissionServerMediator>(named("MissionServer")) as MissionServer
        missionServer.serverSyncProgress.value = SyncState.Synchronizing
        activity.awaitScreen { synchronizingDialog(activity)?.dialog?.isShowing == true }

        missionServer.serverSyncProgress.value = SyncState.SyncComplete(emptyList())
        activity.awaitScreen { synchronizingDialog(activity) == null }
    }

    private fun synchronizingDialog(activity: NavigationHostActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<SynchronizingView>().firstOrNull()
}
