package com.esri.responder.tennineone.architecture.network.arcgis

import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.portal.Portal
import com.esri.responder.tennineone.architecture.network.PortalTestFixture
import com.esri.responder.tennineone.screen.portalLogin.PortalLoginModel
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private lateinit var f: PortalTestFixture

    @Before
    fun setUp() {
        f = PortalTestFixture()
    }

    @After
    fun tearDown() = f.stop()

    @Test
    fun signingInStoresTheSessionAndTheStoredSessionSignsInAgain() {
        f.signIn().getOrThrow()
        val session = f.sessions.sessionInfo!!
        assertEquals("alovelace", session.currentUserName)
        assertEquals("Ada Lovelace", session.currentUser.fullName)
        assertEquals(f.server.portalUrl, session.currentPortalUrl)
        assertTrue(session.currentPortalSelfInfo.sensorIntegrations.isNotEmpty())
        assertEquals("alovelace", SyncedPortal.portalUser.username)

        val restored = CompletableFuture<Result<Portal>>()
        runBlocking(Dispatchers.IO) {
            f.oAuthManger.loadPortal(session.currentPortalUrl, session.currentCredentialJson,
                { restored.complete(Result.success(it)) }, { restored.complete(Result.failure(it)) })
        }
        assertEquals(LoadStatus.LOADED, restored.get(30, TimeUnit.SECONDS).getOrThrow().loadStatus)
        // The restore checks the portal version and stores the signed-in member.
        assertEquals("Ada", f.db.memberDao.getById("alovelace")!!.firstName)
    }

    @Test
    fun aPortalHostThatIsNotFoundIsTheNoConnectionError() {
        val error = f.signIn("http://portal.invalid/portal").exceptionOrNull()
        assertTrue(error.toString(), error is PortalLoginModel.PortalUrlError.NoServerConnection)
    }
}
