/*
 * Carries a report feature from the mission server as parsed by Gson, and exposes its operation
 * and the report form's title, both derived from the raw fields each time they are read.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload

import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.PointGeometry
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.ReportFeatureField
import com.esri.responder.tennineone.architecture.network.arcgis.getExpectedValue
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ReportData(
        @Expose @SerializedName("layerUrl") val layerUrl: String,
        @Expose @SerializedName("operation") val rawOperation: String,
        @Expose @SerializedName("feature") val feature: FeatureData
) {
    val operation: Operation
        get() = Operation.fromKey(rawOperation)

    /**
     * Taken from the feature attributes under ReportFeatureField.REPORT_TYPE, so the form title is
     * whatever that attribute holds.
     */
    val reportFormTitle: String
        get() = feature.attributes.getExpectedValue(ReportFeatureField.REPORT_TYPE)

    data class FeatureData(
            @Expose @SerializedName("attributes") val attributes: Map<String, Any>,
            @Expose @SerializedName("geometry") val geometry: PointGeometry
    )
}
