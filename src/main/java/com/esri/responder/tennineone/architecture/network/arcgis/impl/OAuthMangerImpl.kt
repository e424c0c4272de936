/*
 * Loads an ArcGIS portal, either through interactive OAuth sign-in or from a stored credential
 * JSON, and records the signed-in session. Both loadPortal variants reset the process-wide
 * AuthenticationManager credential cache and challenge handler, register an OAuth configuration
 * for the portal URL, then load the portal. The credential path passes a loaded portal to
 * savePortal, which checks the portal version and stores the user as a member before calling
 * saveSession. saveSession fetches self info, writes SessionInfo, then initialises SyncedPortal
 * before calling onSuccess. Load errors become PortalUrlError values, and on the credential path a
 * NoServerConnection still counts as success so the stored session can be used offline.
 */
package com.esri.responder.tennineone.architecture.network.arcgis.impl

import android.app.Activity
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.portal.Portal
import com.esri.arcgisruntime.security.AuthenticationManager
import com.esri.arcgisruntime.security.CertificateCredential
import com.esri.arcgisruntime.security.Credential
import com.esri.arcgisruntime.security.DefaultAuthenticationChallengeHandler
import com.esri.arcgisruntime.security.OAuthConfiguration
import com.esri.arcgisruntime.security.OAuthTokenCredential
import com.esri.arcgisruntime.security.UserCredential
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.SessionInfo
import com.esri.responder.tennineone.architecture.network.arcgis.OAuthManger
import com.esri.responder.tennineone.architecture.network.arcgis.SyncedPortal
import com.esri.responder.tennineone.architecture.network.arcgis.toMember
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.util.await
import com.esri.responder.tennineone.common.util.checkForUnknownHostException
import com.esri.responder.tennineone.common.util.getSelfInfo
import com.esri.responder.tennineone.screen.portalLogin.PortalLoginModel
import com.esri.responder.tennineone.screen.portalLogin.PortalLoginModel.PortalUrlError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.UnknownHostException

/**
 * The activity is used both to build the authentication challenge handler and to read the client
 * id string resource.
 */
class OAuthMangerImpl(
    val activity: Activity,
    private val sessionDb: ResponderSessionInfoRepository,
    private val responderDb: ResponderDatabaseMediator
) : OAuthManger {


    /**
     * Check the portal version, store the portal user and save the session
     */
    private fun savePortal(
        portal: Portal,
        onSuccess: (Portal) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        // The portal must already be loaded here, since portalInfo is read to get the version.
        val portalInfo = JSONObject(portal.portalInfo.toJson())
        val version = portalInfo.optString("currentVersion")
        // Only a currentVersion of 9.2 or later is accepted; any other value, or a missing key,
        // ends in UnsupportedPortalException.
        if (!isSupportedVersion(version)) {
            onFailure(UnsupportedPortalException())
            return
        }
        // The member row is written before the credential check, so it stays stored even if the
        // credential type is rejected below.
        portal.user.toMember().let { responderDb.memberDao.insertOrReplace(it) }

        // This throw is not routed to onFailure; it propagates to whoever called savePortal.
        when (portal.credential) {
            is OAuthTokenCredential, is CertificateCredential, is UserCredential -> saveSession(
                portal,
                onSuccess,
                onFailure
            )
            else -> throw IllegalArgumentException("Unknown credential")
        }
    }

    /**
     * Fetch the portal self info and persist the session on the network dispatcher
     */
    private fun saveSession(
        portal: Portal,
        onSuccess: (Portal) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        // Each call creates a new scope with its own Job, so nothing cancels it, and onSuccess and
        // onFailure run on the network dispatcher rather than the caller's thread.
        CoroutineScope(CoroutineDispatchers.NETWORK + Job()).launch {
            runCatching { getSelfInfo(portal) }
                .mapCatching { selfInfo ->

                    sessionDb.getSessionInfo().let { oldSession ->
                        val member = portal.user.toMember()
                        // Copying an existing session replaces only the user, URL, credential and
                        // self-info fields and keeps every other stored field; a fresh SessionInfo
                        // is built only when no session exists yet.
                        val session = oldSession?.copy(
                            currentUserName = member.userName,
                            currentUser = member,
                            currentPortalUrl = portal.uri,
                            currentCredentialJson = portal.credential.toJson(),
                            currentPortalSelfInfo = selfInfo
                        ) ?: SessionInfo(
                            currentUserName = member.userName,
                            currentUser = member,
                            currentPortalUrl = portal.uri,
                            currentCredentialJson = portal.credential.toJson(),
                            currentPortalSelfInfo = selfInfo
                        )
                        sessionDb.update(session)
                    }


                }
                .onSuccess {
                    // SyncedPortal is initialised only after the self-info fetch and session write
                    // both succeed; a failure in either goes to onFailure instead.
                    SyncedPortal.init(portal)
                    onSuccess(portal)
                }
                .onFailure { onFailure(it) }
        }
    }

    /**
     * Load a simple URL portal authenticated via OAuth
     */
    override suspend fun loadPortal(
        portalUrl: String,
        onSuccess: (Portal) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        val portal = Portal(portalUrl, true)
        try {
            // Clearing the cache and the OAuth configurations stops a previous sign-in from being
            // reused for this portal.
            AuthenticationManager.CredentialCache.clear()
            AuthenticationManager.setAuthenticationChallengeHandler(
                DefaultAuthenticationChallengeHandler(
                    activity
                )
            )
            AuthenticationManager.clearOAuthConfigurations()
            // Passing null as the redirect URI leaves it to the library default.
            AuthenticationManager.addOAuthConfiguration(
                OAuthConfiguration(
                    portalUrl,
                    activity.resources.getString(R.string.framework_client_id),
                    null
                )
            )
            // The listener is attached before loadAsync so the load result cannot be missed.
            portal.addDoneLoadingListener {
                when (portal.loadStatus) {
                    LoadStatus.LOADED -> {
                        // The loaded portal goes directly to saveSession, not through savePortal.
                        saveSession(portal, onSuccess, onFailure)
                        return@addDoneLoadingListener
                    }
                    LoadStatus.FAILED_TO_LOAD -> {
                        return@addDoneLoadingListener onFailure(checkSupportedErrors(portal.loadError))
                    }
                    else -> onFailure(checkSupportedErrors(portal.loadError))
                }
            }
            portal.loadAsync()
        } catch (e: Throwable) {
            // Only exceptions thrown synchronously while setting up are rethrown here; load
            // failures reported later reach the caller through onFailure.
            throw checkSupportedErrors(e)
        }
    }

    /**
     * Load a portal with a persisted [UserCredential] or [OAuthTokenCredential]
     */
    override suspend fun loadPortal(
        portalUrl: String,
        credentialJson: String,
        onSuccess: (Portal) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        val portal = Portal(portalUrl, true)
        // Credential.fromJson runs outside runCatching, so an exception from parsing the stored
        // JSON reaches the caller directly.
        portal.credential = Credential.fromJson(credentialJson)
        runCatching {
            AuthenticationManager.CredentialCache.clear()
            AuthenticationManager.setAuthenticationChallengeHandler(
                DefaultAuthenticationChallengeHandler(
                    activity
                )
            )
            // Unlike the OAuth variant, the existing OAuth configurations are not cleared first;
            // this one is added to them.
            AuthenticationManager.addOAuthConfiguration(
                OAuthConfiguration(
                    portalUrl,
                    activity.resources.getString(R.string.framework_client_id),
                    null
                )
            )
            // The coroutine suspends here until the load finishes, so loadStatus is already final
            // in onSuccess.
            portal.await()
        }
            .onSuccess {
                when (it.loadStatus) {
                    LoadStatus.LOADED -> {
                        savePortal(portal, onSuccess, onFailure)
                        // Because onSuccess is an inline lambda, this return leaves loadPortal
                        // itself. An exception from savePortal is thrown outside runCatching, so
                        // it propagates to the caller.
                        return
                    }
                    LoadStatus.FAILED_TO_LOAD -> {
                        // Without a server connection the persisted session is still used offline
                        val error = checkSupportedErrors(portal.loadError)
                        if (error is PortalLoginModel.PortalUrlError.NoServerConnection) {
                            SyncedPortal.init(portal)
                            onSuccess(portal)
                        } else {
                            onFailure(error)
                        }
                        return
                    }
                    else -> {
                        // Any other status is handled like FAILED_TO_LOAD, so a NoServerConnection
                        // still counts as offline success.
                        val error = checkSupportedErrors(portal.loadError)
                        if (error is PortalLoginModel.PortalUrlError.NoServerConnection) {
                            SyncedPortal.init(portal)
                            onSuccess(portal)
                        } else {
                            onFailure(error)
                        }
                    }
                }
            }
            .onFailure {
                // The error is mapped from portal.loadError, or from the exception caught by
                // runCatching when no load error is recorded.
                val error = checkSupportedErrors(portal.loadError ?: it)
                if (error is PortalLoginModel.PortalUrlError.NoServerConnection) {
                    SyncedPortal.init(portal)
                    onSuccess(portal)
                } else {
                    onFailure(error)
                }
            }
    }

    /**
     * Map an exception from [Portal] load to an internal app error [PortalUrlError]
     */
    private fun checkSupportedErrors(t: Throwable): Throwable {
        // The result is NoServerConnection only when checkForUnknownHostException returns an
        // UnknownHostException for t. Every other error becomes PortalLoadError carrying t's
        // message.
        return if (checkForUnknownHostException(t) is UnknownHostException) {
            PortalUrlError.NoServerConnection()
        } else {
            PortalUrlError.PortalLoadError(t.message)
        }
    }

    private fun isSupportedVersion(version: String): Boolean {
        // Any part that is not an integer makes the whole version unsupported, so "10.8.1" gives
        // [10, 8, 1] but "10.8a" returns false.
        val parts = version.split(".").map { it.toIntOrNull() ?: return false }
        val minimum = listOf(9, 2)
        for (i in 0 until maxOf(parts.size, minimum.size)) {
            val a = parts.getOrElse(i) { 0 }
            val b = minimum.getOrElse(i) { 0 }
            if (a != b) return a > b
        }
        // Reached only when all parts match, as with "9.2" or "9.2.0".
        return true
    }

    /**
     * savePortal passes this to onFailure when the portal version is below 9.2 or cannot be
     * parsed.
     */
    class UnsupportedPortalException : Exception()
}
