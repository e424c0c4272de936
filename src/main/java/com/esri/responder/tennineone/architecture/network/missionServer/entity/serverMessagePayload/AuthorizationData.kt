package com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Payload of an authorization message; the client only parses it, no field is read.
 */
data class AuthorizationData(
    @Expose
    @SerializedName("message")
    val message: String? = null
)
