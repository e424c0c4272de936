/*
 * Reads the whole JSON array from the preferences on each access and writes the whole list back on
 * each change; with nothing stored, the list is empty.
 */
package com.esri.responder.tennineone.architecture.database.impl

import com.esri.responder.tennineone.architecture.database.SharedPreferencesRepository
import com.esri.responder.tennineone.architecture.database.entity.common.PortalUrlRepository
import org.json.JSONArray

/** Keeps the recent portal URLs, most recent first, as a JSON array in the shared preferences. */
class PortalUrlRepositoryImpl(private val preferences: SharedPreferencesRepository) : PortalUrlRepository {
    override val recentPortals: List<String>
        get() = preferences.get<String?>(KEY)?.let { json ->
            JSONArray(json).let { array -> (0 until array.length()).map { array.getString(it) } }
        } ?: emptyList()

    /**
     * Moves url to the front and drops its earlier entry, so with [b, a] stored, add(a) saves [a,
     * b].
     */
    override fun add(url: String) = save(listOf(url) + (recentPortals - url))

    override fun remove(url: String) = save(recentPortals - url)

    private fun save(urls: List<String>) {
        preferences[KEY] = JSONArray(urls).toString()
    }

    private companion object {
        const val KEY = "recent_portal_urls"
    }
}
