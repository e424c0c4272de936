/*
 * Click listener whose handler does nothing for any view, including null.
 */
package com.esri.responder.tennineone.screen.missionMap

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) = Unit
}
