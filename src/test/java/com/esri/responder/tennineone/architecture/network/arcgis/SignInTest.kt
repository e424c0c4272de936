/*
 * Signs in to StubServer through a new PortalTestFixture for each test, then signs in again from
 * the stored URL and credential JSON, as app start does. The tests check the stored user, portal
 * URL and sensor integrations, the member saved on restore, a restore when the portal reports
 * version "10.1", and the no-connection error for a host that cannot be found.
 */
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

    /** Signs in again from the stored session, as the app's start does. */
    private fun restoreStoredSession(): Portal {
        // The !! requires an earlier successful signIn, which stores the URL and credential JSON
        // read here.
        val session = f.sessions.sessionInfo!!
        val restored = CompletableFuture<Result<Portal>>()
        runBlocking(Dispatchers.IO) {
            f.oAuthManger.loadPortal(session.currentPortalUrl, session.currentCredentialJson,
                { restored.complete(Result.success(it)) }, { restored.complete(Result.failure(it)) })
        }
        // getOrThrow rethrows the error from the failure callback, so a failed restore fails the
        // test with that error.
        return restored.get(30, TimeUnit.SECONDS).getOrThrow()
    }

    @Test
    fun signingInStoresTheSessionAndTheStoredSessionSignsInAgain() {
        f.signIn().getOrThrow()
        val session = f.sessions.sessionInfo!!
        assertEquals("alovelace", session.currentUserName)
        assertEquals("Ada Lovelace", session.currentUser.fullName)
        assertEquals(f.server.portalUrl, session.currentPortalUrl)
        assertTrue(session.currentPortalSelfInfo.sensorIntegrations.isNotEmpty())
        // The signed-in user is also checked through SyncedPortal, not only through the session
        // repository.
        assertEquals("alovelace", SyncedPortal.portalUser.username)

        assertEquals(LoadStatus.LOADED, restoreStoredSession().loadStatus)
        // The restore checks the portal version and stores the signed-in member.
        assertEquals("Ada", f.db.memberDao.getById("alovelace")!!.firstName)
    }

    @Test
    fun aStoredSessionSignsInAgainToAPortalNewerThan92() {
        // The server's self JSON is changed before the first sign-in, so both the sign-in and the
        // restore see version "10.1".
        f.server.portal.portal.getAsJsonObject("self").addProperty("currentVersion", "10.1")
        f.signIn().getOrThrow()
        assertEquals(LoadStatus.LOADED, restoreStoredSession().loadStatus)
    }

    @Test
    fun aPortalHostThatIsNotFoundIsTheNoConnectionError() {
        val error = f.signIn("http://portal.invalid/portal").exceptionOrNull()
        // The error's text serves as the assertion message, so a different failure shows what was
        // actually raised.
        assertTrue(error.toString(), error is PortalLoginModel.PortalUrlError.NoServerConnection)
    }
}
