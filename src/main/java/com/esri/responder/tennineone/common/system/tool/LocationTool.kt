/*
 * Tracks GPS fixes. startObserving registers one LocationListener with the system LocationManager.
 * Each fix it delivers is stored as lastKnownLocation and emitted on a replaying shared flow.
 * stopObserving unregisters the listener and clears the replay. Start and stop are synchronized on
 * the instance and guarded by isObserving, so repeated calls do nothing, and the context is
 * fetched through the lambda on each call.
 */
package com.esri.responder.tennineone.common.system.tool

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Device location fixes from the GPS provider, no more often than the interval asked for.
 */
class LocationTool(private val context: () -> Context) {
    /**
     * A replay of one hands each new collector the latest fix, and the 16-slot buffer lets tryEmit
     * succeed without suspending while collectors lag.
     */
    private val locations = MutableSharedFlow<Location>(replay = 1, extraBufferCapacity = 16)
    val locationFlow: Flow<Location> = locations.asSharedFlow()

    /**
     * Written by the listener on the main looper and readable from any thread.
     */
    @Volatile
    var lastKnownLocation: Location? = null
        private set

    private var isObserving = false

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            lastKnownLocation = location
            locations.tryEmit(location)
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    @Synchronized
    fun isActive(): Boolean = isObserving

    @Synchronized
    fun startObserving(minIntervalMillis: Long) {
        if (isObserving) return
        val manager = context().getSystemService(LocationManager::class.java)!!
        try {
            // Seeds the cached fix before updates start; this value is not emitted on the flow.
            manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { lastKnownLocation = it }
            // A distance of 0 leaves only the time interval to throttle updates, and callbacks
            // arrive on the main looper.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minIntervalMillis, 0f, listener,
                                           Looper.getMainLooper())
            // Set only after the request succeeds, so a SecurityException leaves the tool stopped
            // and a later call tries again.
            isObserving = true
        } catch (e: SecurityException) {
            // Without the location permission there are no fixes to observe.
            Log.e(TAG, "Location permission missing", e)
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Synchronized
    fun stopObserving() {
        if (!isObserving) return
        context().getSystemService(LocationManager::class.java)!!.removeUpdates(listener)
        // lastKnownLocation keeps the last fix after a stop; only the flow's replay is cleared.
        isObserving = false
        // A fix from before the stop is not handed to the next collector as a current one.
        locations.resetReplayCache()
    }

    private companion object {
        const val TAG = "LocationTool"
    }
}
