package com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Payload of an attachment message: the attachments (by object id) added to the feature
 * [Properties.featureObjectId] of the layer at [layerUrl].
 */
data class AttachmentMessageData(
        @Expose @SerializedName("layerUrl") val layerUrl: String,
        @Expose @SerializedName("operation") val rawOperation: String,
        @Expose @SerializedName("properties") val properties: Properties
) {
    val operation: Operation
        get() = Operation.fromKey(rawOperation)

    data class Properties(
            @Expose @SerializedName("featureObjectId") val featureObjectId: Long,
            @Expose @SerializedName("attachmentResults") val attachmentResults: List<AttachmentResult>
    )

    data class AttachmentResult(
            @Expose @SerializedName("objectId") val objectId: Long
    )
}
