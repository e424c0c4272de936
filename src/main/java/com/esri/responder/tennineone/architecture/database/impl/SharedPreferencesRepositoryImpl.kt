package com.esri.responder.tennineone.architecture.database.impl

import android.content.Context
import androidx.preference.PreferenceManager
import com.esri.responder.tennineone.architecture.database.SharedPreferencesRepository

/**
 * The app's default shared preferences (the ones the settings screen writes). [set] stores a
 * String, Boolean, Int, Long or Float as that type and removes the key for null.
 */
class SharedPreferencesRepositoryImpl(context: Context) : SharedPreferencesRepository {
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    override fun contains(key: String) = preferences.contains(key)

    @Suppress("UNCHECKED_CAST")
    override fun <T> get(key: String): T = preferences.all[key] as T

    override fun getStringSet(key: String): Set<String>? = preferences.getStringSet(key, null)

    override fun remove(key: String) = preferences.edit().remove(key).apply()

    override fun <T> set(key: String, value: T) = preferences.edit().apply {
        when (value) {
            null -> remove(key)
            is String -> putString(key, value)
            is Boolean -> putBoolean(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Float -> putFloat(key, value)
            else -> throw IllegalArgumentException("Can't store ${value!!::class.java.simpleName} in shared preferences")
        }
    }.apply()

    override fun setStringSet(key: String, value: Set<String>) = preferences.edit().putStringSet(key, value).apply()
}
