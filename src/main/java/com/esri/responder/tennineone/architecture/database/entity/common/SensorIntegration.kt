/*
 * Holds a named sensor integration that can be switched on or off, and the press gestures that
 * trigger it.
 */
package com.esri.responder.tennineone.architecture.database.entity.common

import com.google.gson.annotations.SerializedName

data class SensorIntegration(
    val name: String,
    val id: String,
    val triggers: List<SensorIntegration.Trigger>,
    val enabled: Boolean
) {
    enum class Trigger(val label: String) {
        /**
         * Gson reads and writes these hyphenated strings, not the constant names or the label
         * text.
         */
        @SerializedName("single-press") SINGLE_PRESS("Single Press"),
        @SerializedName("double-press") DOUBLE_PRESS("Double Press"),
        @SerializedName("hold") HOLD("Hold")
    }
}
