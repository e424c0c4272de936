/*
 * Holds process-wide tools. The Gson serialises Instant through the registered adapter. A
 * foreground flag is driven by the lifecycle observer. The three device tools share one context
 * supplier, which calls Koin on each use, so the tools can be built before Koin starts as long as
 * they need the context only later.
 */
package com.esri.responder.tennineone.common.system

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.esri.responder.tennineone.common.system.tool.ConnectivityTool
import com.esri.responder.tennineone.common.system.tool.LocationTool
import com.esri.responder.tennineone.common.system.tool.ScreenStatusTool
import com.esri.responder.tennineone.common.system.tool.gsonSerialisers.InstantTypeAdapter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.java.KoinJavaComponent

/**
 * App-wide tools. The device tools use the application context Koin was started with.
 */
object SystemUtils {

    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Instant::class.java, InstantTypeAdapter())
        .create()

    /**
     * The flag starts false, so appUseState reads as background until the first ON_START arrives.
     */
    private val appInUse = MutableStateFlow(false)

    /** True while the app is in the foreground. */
    val appUseState: StateFlow<Boolean> = appInUse

    /** Added to the process lifecycle: drives appUseState. */
    val lifecycleObserver: LifecycleObserver = object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onStart() {
            appInUse.value = true
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onStop() {
            appInUse.value = false
        }
    }

    /**
     * This is a lambda and not a value: the Context is looked up each time a tool calls it.
     */
    private val context: () -> Context = { KoinJavaComponent.get(Context::class.java) }

    val connectivityTool = ConnectivityTool(context)

    val locationTool = LocationTool(context)

    val screenStatusTool = ScreenStatusTool(context)
}
