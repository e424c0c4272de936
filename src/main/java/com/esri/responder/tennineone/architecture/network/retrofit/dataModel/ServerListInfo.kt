package com.esri.responder.tennineone.architecture.network.retrofit.dataModel

import com.google.gson.annotations.SerializedName

/**
 * The portal's servers list (`/sharing/rest/portals/<id>/servers`): the mission server is the
 * entry whose function is [ServerFunction.MISSION_SERVER], the hosting server the one whose role
 * is [ServerRole.HOSTING_SERVER].
 */
data class ServerListInfo(
    @SerializedName("servers") val servers: List<ServerInfo>
) {
    data class ServerInfo(
        @SerializedName("url") val url: String,
        @SerializedName("safeUrl") val safeUrl: String,
        @SerializedName("serverFunction") val serverFunction: String?,
        @SerializedName("serverRole") val serverRole: String?
    )

    enum class ServerFunction(val value: String) {
        MISSION_SERVER("MissionServer")
    }

    enum class ServerRole(val value: String) {
        HOSTING_SERVER("HOSTING_SERVER")
    }
}
