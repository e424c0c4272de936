/*
 * Singleton image action that leaves the given ImageView untouched.
 */
package com.esri.responder.tennineone.screen.report.reportForm

import android.widget.ImageView

object NoOpImageClick : (ImageView) -> Unit {
    override fun invoke(it: ImageView) {
        // no-op
    }
}
