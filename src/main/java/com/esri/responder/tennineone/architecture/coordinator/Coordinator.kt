package com.esri.responder.tennineone.architecture.coordinator

import android.os.Bundle
import com.esri.responder.tennineone.architecture.coordinator.navigator.CoordinatorNavigator

/**
 * Decides which screen is shown. The Boolean results tell whether this coordinator handled the
 * request; a sub-coordinator answers false for what it cannot show.
 */
interface Coordinator {
    fun start()

    fun showDestination(destination: CoordinatorNavigator.Destination, args: Bundle? = null): Boolean

    fun showPreviousDestination(): Boolean

    fun <T> showPreviousDestinationWithResult(key: String, value: T): Boolean

    suspend fun <T> getNavigationResult(key: String): T?
}
