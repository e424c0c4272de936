package com.esri.responder.tennineone.architecture.database.entity.common

import com.google.gson.annotations.SerializedName

/**
 * What the mission server tells about the signed-in user's portal: the smart-sensor integrations
 * it allows.
 */
data class PortalSelfInfo(
    @SerializedName("sensorIntegrations") val sensorIntegrations: List<SensorIntegration> = emptyList()
)
