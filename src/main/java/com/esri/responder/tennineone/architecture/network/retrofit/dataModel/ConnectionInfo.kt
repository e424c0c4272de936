package com.esri.responder.tennineone.architecture.network.retrofit.dataModel

import com.google.gson.annotations.SerializedName

/**
 * Where and with which token the mission's WebSocket is opened.
 */
data class ConnectionInfo(
    @SerializedName("token") val token: String,
    @SerializedName("messageUrl") private val messageUrl: String?
) {
    fun getMessageUrl(): String = messageUrl ?: ""
}
