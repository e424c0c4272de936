package com.esri.responder.tennineone.common.view

import android.os.SystemClock
import android.view.View

/**
 * Passes a click on to the listener unless it comes within [intervalMillis] of the last click it
 * passed on, so a double tap runs the action once.
 */
class DebounceOnClickListener(
    private val intervalMillis: Long = 500L,
    private val listener: (View) -> Unit
) : View.OnClickListener {

    private var lastClickMillis = 0L

    override fun onClick(view: View) {
        val now = SystemClock.elapsedRealtime()
        if (lastClickMillis == 0L || now - lastClickMillis >= intervalMillis) {
            lastClickMillis = now
            listener(view)
        }
    }
}
