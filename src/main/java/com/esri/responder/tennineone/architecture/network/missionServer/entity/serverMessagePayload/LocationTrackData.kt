/*
 * Holds a location-track update from the mission server as parsed by Gson: the layer URL, the raw
 * operation text, and a feature whose point geometry is declared non-null.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload

import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.PointGeometry
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class LocationTrackData(
        @Expose @SerializedName("layerUrl") val layerUrl: String,
        @Expose @SerializedName("operation") val rawOperation: String,
        @Expose @SerializedName("feature") val feature: FeatureData
) {
    /**
     * Mapped on each read through Operation.fromKey, so unrecognised text gives UNKNOWN.
     */
    val operation: Operation
        get() = Operation.fromKey(rawOperation)

    data class FeatureData(
            @Expose @SerializedName("attributes") val attributes: Map<String, Any>,
            @Expose @SerializedName("geometry") val geometry: PointGeometry
    )
}
