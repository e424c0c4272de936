/*
 * Wraps a presence change from the mission server: Gson fills the layer URL, the operation text
 * and an untyped attribute map, and the nested getters pull typed member details out of that map
 * by PresenceAttribute key. Nothing is cached, so each getter reads the map again on every access.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload

import com.esri.responder.tennineone.architecture.database.entity.common.enums.MemberType
import com.esri.responder.tennineone.architecture.database.entity.common.enums.PresenceStatus
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.PresenceAttribute
import com.esri.responder.tennineone.architecture.network.arcgis.getExpectedValue
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.time.Instant

data class PresenceData(
        @Expose @SerializedName("layerUrl") val layerUrl: String,
        @Expose @SerializedName("operation") private val rawOperation: String,
        @Expose @SerializedName("feature") val feature: FeatureData
) {
    val operation: Operation
        get() = Operation.fromKey(rawOperation)

    data class FeatureData(
            @Expose @SerializedName("attributes") val attributes: Map<String, Any>
    ) {
        val memberUserName: String
            get() = attributes.getExpectedValue(PresenceAttribute.USERNAME)

        val memberType: MemberType
            get() = MemberType.fromAppId(attributes.getExpectedValue(PresenceAttribute.APP_ID))

        // Read as Number and then narrowed, because the map is untyped and Gson by default parses
        // JSON numbers there as Double; for example, 2.0 becomes 2 before PresenceStatus.fromCode.
        val presenceStatus: PresenceStatus
            get() = PresenceStatus.fromCode(attributes.getExpectedValue<Number>(PresenceAttribute.STATUS).toInt())

        // Treated as epoch milliseconds: 1700000000000.0 becomes that Instant once toLong drops
        // any fraction.
        val eventTime: Instant
            get() = Instant.ofEpochMilli(attributes.getExpectedValue<Number>(PresenceAttribute.TIMESTAMP).toLong())

        val id: String
            get() = attributes.getExpectedValue(PresenceAttribute.CONNECTION_ID)
    }
}
