/*
 * Describes a chat feature pushed by the mission server and parsed by Gson from its layerUrl,
 * operation and feature fields; the feature carries an attribute map and an optional point
 * geometry.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload

import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.PointGeometry
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ChatMessageData(
        @Expose @SerializedName("layerUrl") val layerUrl: String,
        @Expose @SerializedName("operation") private val rawOperation: String,
        @Expose @SerializedName("feature") val feature: FeatureData
) {
    /**
     * Fixed at ADD on every read, whatever the payload's operation text holds.
     */
    val operation: Operation
        get() = Operation.ADD

    data class FeatureData(
            @Expose @SerializedName("attributes") val attributes: Map<String, Any>,
            @Expose @SerializedName("geometry") val geometry: PointGeometry? = null
    )
}
