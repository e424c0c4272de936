package com.esri.responder.tennineone.architecture.network.arcgis

import com.esri.arcgisruntime.portal.Portal

/**
 * Signs in to a portal: by its URL alone (fresh OAuth sign-in) or with a stored credential.
 */
interface OAuthManger {
    suspend fun loadPortal(portalUrl: String, onSuccess: (Portal) -> Unit, onFailure: (Throwable) -> Unit)
    suspend fun loadPortal(portalUrl: String, credentialJson: String, onSuccess: (Portal) -> Unit, onFailure: (Throwable) -> Unit)
}
