package com.esri.responder.tennineone.architecture.database.entity.common

/** The portal URLs the user signed in to, most recent first. */
interface PortalUrlRepository {
    val recentPortals: List<String>

    /** Puts [url] first in the list. */
    fun add(url: String)

    fun remove(url: String)
}
