/*
 * Holds a server message payload that Gson fills from the JSON keys code, message, details and
 * expires.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ServerData constructor(
    @Expose
    @SerializedName("code")
    val code: Int,
    @Expose
    @SerializedName("message")
    val message: String,
    @Expose
    @SerializedName("details")
    val details: List<String>,
    @Expose
    @SerializedName("expires")
    val expirationTimeInMs: Long?
)
