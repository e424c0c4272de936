/*
 * Lets a focused multi-line text field take its own touch gestures: while the view has focus it
 * asks its parent to stop intercepting them, so the field scrolls rather than the enclosing
 * container.
 */
package com.esri.responder.tennineone.screen.report.reportForm

import android.view.MotionEvent
import android.view.View

object MultiLineTextTouchListener : View.OnTouchListener {

    override fun onTouch(editText: View, event: MotionEvent): Boolean {
        if (editText.hasFocus()) {
            editText.parent.requestDisallowInterceptTouchEvent(true)
            when (event.action and MotionEvent.ACTION_MASK) {
                // A scroll action gives interception back to the parent and consumes the event,
                // while every other action returns false so the view still handles it normally.
                MotionEvent.ACTION_SCROLL -> {
                    editText.parent.requestDisallowInterceptTouchEvent(false)
                    return true
                }
            }
        }
        return false
    }

}
