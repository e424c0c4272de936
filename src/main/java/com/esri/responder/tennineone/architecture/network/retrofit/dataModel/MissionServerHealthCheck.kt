package com.esri.responder.tennineone.architecture.network.retrofit.dataModel

import com.google.gson.annotations.SerializedName

/**
 * The mission server's health: running while its status is "running".
 */
data class MissionServerHealthCheck(
    @SerializedName("status") private val status: String?
) {
    fun isRunning(): Boolean = status == "running"
}
