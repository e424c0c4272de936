/*
 * Builds by hand what a portal sign-in needs, without the Koin container: a started StubServer,
 * two in-memory Room databases, file transfer, the network mediators and the OAuth manager, wired
 * as the app's module wires them. A test creates one fixture, calls signIn, then reads sessions or
 * db to see what was stored, and calls stop at the end. Each fixture starts with empty databases,
 * because in-memory databases vanish with it.
 */
package com.esri.responder.tennineone.architecture.network

import android.app.Activity
import androidx.room.Room
import com.esri.arcgisruntime.portal.Portal
import com.esri.responder.tennineone.architecture.database.FileRepo
import com.esri.responder.tennineone.architecture.database.impl.room.AppDatabase
import com.esri.responder.tennineone.architecture.database.impl.room.ResponderDatabaseMediatorImpl
import com.esri.responder.tennineone.architecture.database.impl.room.ResponderSessionInfoRepositoryImpl
import com.esri.responder.tennineone.architecture.database.impl.room.SessionDatabase
import com.esri.responder.tennineone.architecture.network.arcgis.impl.OAuthMangerImpl
import com.esri.responder.tennineone.architecture.network.arcgis.impl.PortalNetworkImpl
import com.esri.responder.tennineone.architecture.network.responderNetwork.impl.ResponderFileTransferImpl
import com.esri.responder.tennineone.architecture.network.responderNetwork.impl.ResponderNetworkImpl
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer

/**
 * The server replacement on a free loopback port, in-memory databases, and the portal mediators
 * built as the app's Koin module builds them.
 */
class PortalTestFixture {
    val server: StubServer = StubServer().start()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * allowMainThreadQueries lets tests query directly from the test thread.
     */
    val db = ResponderDatabaseMediatorImpl(
        Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    )
    val sessions = ResponderSessionInfoRepositoryImpl(
        Room.inMemoryDatabaseBuilder(context, SessionDatabase::class.java).allowMainThreadQueries().build()
    )
    val files = ResponderFileTransferImpl(db, FileRepo(context))
    /**
     * The lazy third argument throws only if it is evaluated, so any path that reaches the
     * aggregate server fails with this message.
     */
    val network = ResponderNetworkImpl(db, PortalNetworkImpl(db, files), lazy { error("No aggregate server in this test") })
    /**
     * The OAuth manager needs a fully set-up activity. It writes into the same session repository
     * and database that the tests read.
     */
    val oAuthManger = OAuthMangerImpl(Robolectric.buildActivity(Activity::class.java).setup().get(), sessions, db)

    /** Signs in to [url]: the portal, or the error the sign-in failed with. */
    fun signIn(url: String = server.portalUrl): Result<Portal> {
        // loadPortal reports through two callbacks. The future turns whichever fires first into a
        // Result, because a later complete call on a finished future is ignored.
        val result = CompletableFuture<Result<Portal>>()
        // Blocks the caller while the call starts on an IO thread. A callback may still fire after
        // this, which is why the future is awaited below.
        runBlocking(Dispatchers.IO) {
            oAuthManger.loadPortal(url, { result.complete(Result.success(it)) }, { result.complete(Result.failure(it)) })
        }
        // Throws TimeoutException if neither callback fires within 30 seconds.
        return result.get(30, TimeUnit.SECONDS)
    }

    fun stop() = server.stop()
}
