/*
 * Models a task payload read by Gson: a layer URL, a raw operation string, and a feature made of
 * an attribute map and a point geometry.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload

import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.PointGeometry
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class TaskData constructor(
    @Expose
    @SerializedName("layerUrl")
    val layerUrl: String,
    @Expose
    @SerializedName("operation")
    val rawOperation: String,
    @Expose
    @SerializedName("feature")
    val feature: FeatureData
) {
    data class FeatureData constructor(
        @Expose
        @SerializedName("attributes")
        val attributes: Map<String, Any?>,
        @Expose
        @SerializedName("geometry")
        val geometry: PointGeometry
    )
    
    /**
     * Derived from rawOperation through Operation.fromKey on every read rather than stored.
     */
    val operation: Operation
        get() = Operation.fromKey(rawOperation)
}
