/*
 * Gson model of a point. With @Expose on every field, it is read the same way by a Gson instance
 * that excludes fields without @Expose.
 */
package com.esri.responder.tennineone.architecture.network.arcgis.entity.feature

import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The point geometry of a feature in a mission-server payload (x = longitude, y = latitude).
 */
data class PointGeometry(
    @Expose @SerializedName("x") val x: Double,
    @Expose @SerializedName("y") val y: Double,
    @Expose @SerializedName("z") val z: Double? = null,
    @Expose @SerializedName("spatialReference") val spatialReference: SpatialReferenceData
) {
    data class SpatialReferenceData(@Expose @SerializedName("wkid") val wkid: Int)

    /**
     * The spatialReference wkid is dropped, so x, y and z are copied to the location unchanged and
     * not reprojected.
     */
    fun toLocation(): Location = Location(longitude = x, latitude = y, altitude = z)
}
