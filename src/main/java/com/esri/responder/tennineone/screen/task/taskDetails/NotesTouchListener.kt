/*
 * While the touched view has focus, asks its parent not to intercept touches so the notes field
 * scrolls its own text rather than the enclosing container. It returns false for ordinary touches,
 * so the view still handles them.
 */
package com.esri.responder.tennineone.screen.task.taskDetails

import android.view.MotionEvent
import android.view.View

internal object NotesTouchListener : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // disable parent scrolling if the notes section is focused to allow inner scrolling
        if (view.hasFocus()) {
            view.parent.requestDisallowInterceptTouchEvent(true)
            when (event.action and MotionEvent.ACTION_MASK){
                MotionEvent.ACTION_SCROLL -> {
                    view.parent.requestDisallowInterceptTouchEvent(false)
                    return true
                }
            }
        }
        return false
    }
}
