package com.esri.responder.tennineone.architecture.database

/** The repository to interact with the shared preferences storage. */
interface SharedPreferencesRepository {
    /** Checks if the shared preferences contains a key.
     * @param key The key.
     * @returns True if the shared preferences contains a key [key] and false otherwise.
     * */
    fun contains(key: String): Boolean

    /** Gets a value from the shared preferences.
     * @param key The key to get the value for.
     * @returns The value.
     * */
    operator fun <T> get(key: String): T

    /** Gets a string set from the shared preferences.
     * @param key The key to get the string set for.
     * @returns The string set.
     * */
    fun getStringSet(key: String): Set<String>?

    /** Removes a value from shared preferences.
     * @param key the key to remove the value from.
     * */
    fun remove(key: String)

    /** Adds a value to the shared preferences.
     * @param key The key to add the value to.
     * @param value The value.
     * */
    operator fun <T> set(key: String, value: T)

    /** Adds a string set to the shared preferences.
     * @param key The key to add the string set to.
     * @param value The value.
     * */
    fun setStringSet(key: String, value: Set<String>)
}
