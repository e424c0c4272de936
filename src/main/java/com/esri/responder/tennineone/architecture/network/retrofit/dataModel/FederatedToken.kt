package com.esri.responder.tennineone.architecture.network.retrofit.dataModel

import com.google.gson.annotations.SerializedName

/**
 * A token from the portal's generateToken for one server; [expires] is in epoch milliseconds.
 */
data class FederatedToken(
    @SerializedName("token") val token: String,
    @SerializedName("expires") val expires: Long
)
