/*
 * Keeps a StateFlow of whether the screen is on or off. startObserving reads the current
 * interactive state from PowerManager, then registers a receiver whose screen on/off broadcasts
 * update the flow until stopObserving unregisters it. Both calls are synchronized and guarded by
 * isObserving, so a second start or stop does nothing.
 */
package com.esri.responder.tennineone.common.system.tool

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import com.esri.responder.tennineone.common.system.entity.ScreenStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Whether the device's screen is on, from the system's screen on/off broadcasts.
 */
class ScreenStatusTool(private val context: () -> Context) {
    /**
     * SCREEN_ON until startObserving reads the real state; after a stop the last value stays.
     */
    private val status = MutableStateFlow(ScreenStatus.SCREEN_ON)
    val screenStatusFlow: StateFlow<ScreenStatus> = status
    private var isObserving = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Other actions are ignored, and setting the same status again emits nothing, as a
            // StateFlow skips equal values.
            when (intent?.action) {
                Intent.ACTION_SCREEN_ON -> status.value = ScreenStatus.SCREEN_ON
                Intent.ACTION_SCREEN_OFF -> status.value = ScreenStatus.SCREEN_OFF
            }
        }
    }

    @Synchronized
    fun startObserving() {
        if (isObserving) return
        isObserving = true
        val ctx = context()
        status.value = if (ctx.getSystemService(PowerManager::class.java)!!.isInteractive) ScreenStatus.SCREEN_ON
                       else ScreenStatus.SCREEN_OFF
        // These broadcasts reach only receivers registered at runtime, so the receiver is
        // registered here rather than in the manifest.
        ctx.registerReceiver(receiver, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        })
    }

    @Synchronized
    fun stopObserving() {
        if (!isObserving) return
        isObserving = false
        context().unregisterReceiver(receiver)
    }
}
