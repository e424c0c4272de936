/*
 * Fetches a portal's server list, requests a federated token for its hosting server, and uses both
 * to load the portal self info from the mission server. getSelfInfo drives the sequence: it picks
 * the mission and hosting entries from the list, passes them to getFederatedToken, then calls the
 * mission service with the token. Each request uses SyncedPortal when no portal is passed, and
 * failures go through checkForUnknownHostException.
 */
package com.esri.responder.tennineone.common.util

import android.net.Uri

import com.esri.arcgisruntime.ArcGISRuntimeException
import com.esri.arcgisruntime.portal.Portal
import com.esri.responder.tennineone.architecture.database.entity.common.PortalSelfInfo
import com.esri.responder.tennineone.architecture.network.arcgis.SyncedPortal
import com.esri.responder.tennineone.architecture.network.retrofit.ServiceGenerator
import com.esri.responder.tennineone.architecture.network.retrofit.dataModel.FederatedToken
import com.esri.responder.tennineone.architecture.network.retrofit.dataModel.ServerListInfo
import com.google.gson.Gson

import java.io.IOException
import java.net.UnknownHostException

/**
 * Returns the cause itself when an ArcGISRuntimeException wraps an UnknownHostException; any other
 * throwable comes back unchanged.
 */
fun checkForUnknownHostException(throwable: Throwable): Throwable {

    return when {
        throwable is ArcGISRuntimeException -> when {
            throwable.cause is UnknownHostException -> throwable.cause!!
            // An IOException whose message contains this text is reported as a fresh
            // UnknownHostException, and the original cause is dropped.
            throwable.cause is IOException && throwable.cause?.message?.contains("No message entity in HTTP response") == true -> UnknownHostException()
            else -> throwable
        }
        else -> throwable
    }
}

/**
 * SERVERS
 * ========================================================================================
 */

suspend fun getServerListInfo(portal: Portal? = null): ServerListInfo =
    try {

        val url = "${if (portal != null) portal.uri else SyncedPortal.uri}/sharing/rest/portals/0123456789ABCDEF/servers/?f=json"

        val json = if (portal != null) portal.sendRequestAsync(url).await()
            else SyncedPortal.sendRequestAsync(url).await()

        Gson().fromJson(json, ServerListInfo::class.java)
    } catch (t: Throwable) {
        // Wraps the normalized error in a plain Throwable whose message names this function.
        throw Throwable("getServerListInfo()", cause = checkForUnknownHostException(t))
    }

/**
 * FEDERATED TOKEN
 * ========================================================================================
 */

suspend fun getFederatedToken(
    portal: Portal? = null,
    missionServerInfo: ServerListInfo.ServerInfo,
    hostingServerInfo: ServerListInfo.ServerInfo
): FederatedToken =
    try {

        val url = "${if (portal != null) portal.uri else SyncedPortal.uri}/sharing/rest/generateToken?f=json"
        val expiry = 720L

        // Uri.Builder percent-encodes each appended value, so the server URLs travel intact as
        // query parameters; expiration is sent as the text 720.
        val uri = Uri.parse(url)
            .buildUpon()
            .appendQueryParameter("serverURL", hostingServerInfo.safeUrl)
            .appendQueryParameter("referer", missionServerInfo.safeUrl)
            .appendQueryParameter("expiration", "$expiry")
            .toString()

        // Unlike the server list, the token request is sent as a POST.
        val json = if (portal != null) portal.postRequestAsync(uri).await()
            else SyncedPortal.postRequestAsync(uri).await()

        Gson().fromJson(json, FederatedToken::class.java)

    } catch (t: Throwable) {
        throw Throwable("getFederatedToken()", cause = checkForUnknownHostException(t))
    }

/**
 * PORTAL SELF
 * ========================================================================================
 */

suspend fun getSelfInfo(portal: Portal): PortalSelfInfo =
    try {
        val serverListInfo = getServerListInfo(portal)
        // firstOrNull with !! throws NullPointerException when no entry has the mission-server
        // function or the hosting-server role; that error reaches the catch below.
        val missionInfo = serverListInfo.servers.firstOrNull {
            it.serverFunction == ServerListInfo.ServerFunction.MISSION_SERVER.value }!!
        val hostingInfo = serverListInfo.servers.firstOrNull {
            it.serverRole == ServerListInfo.ServerRole.HOSTING_SERVER.value }!!
        val federatedToken = getFederatedToken(portal, missionInfo, hostingInfo)
        // The mission base URL gets a trailing slash before the service is built, and the
        // federated token is passed to getSelf.
        ServiceGenerator.createMissionService("${missionInfo.safeUrl}/", portal.credential).getSelf(federatedToken.token)
    } catch (t: Throwable) {
        // Errors wrapped by getServerListInfo or getFederatedToken are plain Throwables, so they
        // pass through unchanged here.
        throw checkForUnknownHostException(t)
    }
