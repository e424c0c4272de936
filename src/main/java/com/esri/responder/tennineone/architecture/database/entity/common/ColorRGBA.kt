package com.esri.responder.tennineone.architecture.database.entity.common

import android.graphics.Color

/** A colour with 0-255 channels, as a geomessage sketch carries it. */
data class ColorRGBA(val red: Int, val green: Int, val blue: Int, val alpha: Int = 255) {
    /** The colour as an Android colour int. */
    fun toColorInt(): Int = Color.argb(alpha, red, green, blue)
}
