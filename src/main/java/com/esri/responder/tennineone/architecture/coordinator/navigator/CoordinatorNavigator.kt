package com.esri.responder.tennineone.architecture.coordinator.navigator

import android.os.Bundle

/**
 * Shows destinations for a coordinator and keeps their back stack. A result set for a key is read
 * by the destination shown next under that key.
 */
interface CoordinatorNavigator {

    interface Destination

    fun showDestination(destination: Destination, args: Bundle? = null)

    fun showPreviousDestination()

    fun currentDestination(): Destination?

    fun <T> setNavigationResult(key: String, value: T)

    suspend fun <T> getNavigationResult(key: String): T?

    fun resetToStartDestination()

    fun clearToDestination(destination: Screen)
}
