package com.esri.responder.tennineone.architecture.network.arcgis

import com.esri.arcgisruntime.data.Feature
import com.esri.responder.tennineone.architecture.database.entity.arcgis.ArcGISData
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.esri.responder.tennineone.architecture.database.entity.common.enums.MemberType
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.impl.room.Converters
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.ChatMessageAttribute
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.ChatMessageData
import com.esri.responder.tennineone.common.util.geomessageSketchJsonColor
import com.esri.responder.tennineone.common.util.geomessageSketchJsonGeomessageType
import com.esri.responder.tennineone.common.util.toLocation

import java.time.Instant

// Turns chat features and chat message payloads into Message objects.
fun Feature.toMessage(
    data: ArcGISData,
    attachments: Set<com.esri.arcgisruntime.data.Attachment>
): Message {
    // The numeric MSG_TYPE attribute is narrowed to Int before being mapped to a MessageType.
    val type =
        Message.MessageType.fromCode(
            attributes.getExpectedValue<Number>(ChatMessageAttribute.MSG_TYPE).toInt()
        )
    // The sketch is read only for geomessages, so chat features need no MSG_SKETCH attribute.
    val sketch: String? =
        when (type) {
            Message.MessageType.CHAT -> null
            Message.MessageType.GEOMESSAGE -> attributes.getExpectedValue<String>(ChatMessageAttribute.MSG_SKETCH)
        }

    // The raw object ID is combined with the communications feature service URL through
    // objectIdToLayerObjectId.
    return Message(
        attributes.getExpectedValue<Number>(ChatMessageAttribute.ID).toLong()
            .objectIdToLayerObjectId(data.featureLayerInfo.communications.featureServiceUrl),
        attributes.getExpectedValue<String>(ChatMessageAttribute.MISSION_ID),
        attributes.getExpectedValue<String>(ChatMessageAttribute.MSG_ID),
        MemberType.fromAppId(attributes.getExpectedValue<String>(ChatMessageAttribute.APP_ID)),
        type,
        attributes.getExpectedValue<String>(ChatMessageAttribute.MSG_SENDER),
        attributes.getOptionalValue<String>(ChatMessageAttribute.MSG_MEMBERS)?.split(",")?.toSet() ?: emptySet(),
        attributes.getOptionalValue<String>(ChatMessageAttribute.MSG_TEAMS)
            ?.let { Converters().stringValueToSetOfTeamInfo(it) } ?: emptySet(),
        Instant.ofEpochMilli(attributes.getExpectedValue<Number>(ChatMessageAttribute.MSG_TIMESTAMP).toLong()),
        attributes.getOptionalValue<String>(ChatMessageAttribute.MSG_CONTENT),
        attributes.getExpectedValue<String>(ChatMessageAttribute.MSG_THREAD_ID),
        null,
        null,
        when (type) {
            Message.MessageType.CHAT -> null
            // The sketch was assigned in the matching GEOMESSAGE branch above, so the same type
            // leads here.
            Message.MessageType.GEOMESSAGE -> sketch!!
        },
        when (type) {
            Message.MessageType.CHAT -> null
            Message.MessageType.GEOMESSAGE -> geomessageSketchJsonGeomessageType(sketch!!)
        },
        when (type) {
            Message.MessageType.CHAT -> null
            Message.MessageType.GEOMESSAGE -> geomessageSketchJsonColor(sketch!!)
        },
        Instant.ofEpochMilli(attributes.getExpectedValue<Number>(ChatMessageAttribute.MSG_STALE).toLong()),
        attributes.getExpectedValue<String>(ChatMessageAttribute.CREATED_USER),
        Instant.ofEpochMilli(attributes.getExpectedValue<Number>(ChatMessageAttribute.CREATED_DATE).toLong()),
        attributes.getExpectedValue<String>(ChatMessageAttribute.LAST_EDITED_USER),
        toInstant(attributes.getExpectedValue<Number>(ChatMessageAttribute.LAST_EDITED_DATE).toLong()),
        // Features without a usable geometry fall back to a zero location
        geometry?.toLocation(attributes.getOptionalValue<String>(ChatMessageAttribute.DATA_SOURCE))
            ?: Location(0.0, 0.0),
        attachments.map { it.id.toString() }.toSet()
    )
}

/**
 * Payload counterpart of Feature.toMessage. It sets a title for geomessages, passes no attachment
 * ids and leaves the location null when the feature has no geometry.
 */
fun ChatMessageData.toMessage(data: ArcGISData): Message {
    // Unlike the Feature path, there is no (0, 0) fallback here, and no data source is passed to
    // toLocation.
    val location = feature.geometry?.toLocation()
    val attributes = feature.attributes
    val type =
        Message.MessageType.fromCode(
            attributes.getExpectedValue<Number>(ChatMessageAttribute.MSG_TYPE).toInt()
        )
    // The sketch is read only for geomessages, so chat payloads need no MSG_SKETCH attribute.
    // These whens have no else branch, so adding a MessageType value stops compilation until each
    // one handles it.
    val sketch: String? =
        when (type) {
            Message.MessageType.CHAT -> null
            Message.MessageType.GEOMESSAGE -> attributes.getExpectedValue<String>(ChatMessageAttribute.MSG_SKETCH)
        }

    return Message(
        attributes.getExpectedValue<Number>(ChatMessageAttribute.ID).toLong()
            .objectIdToLayerObjectId(data.featureLayerInfo.communications.featureServiceUrl),
        attributes.getExpectedValue<String>(ChatMessageAttribute.MISSION_ID),
        attributes.getExpectedValue<String>(ChatMessageAttribute.MSG_ID),
        MemberType.fromAppId(attributes.getExpectedValue<String>(ChatMessageAttribute.APP_ID)),
        type,
        attributes.getExpectedValue<String>(ChatMessageAttribute.MSG_SENDER),
        attributes.getOptionalValue<String>(ChatMessageAttribute.MSG_MEMBERS)?.split(",")?.toSet() ?: emptySet(),
        attributes.getOptionalValue<String>(ChatMessageAttribute.MSG_TEAMS)
            ?.let { Converters().stringValueToSetOfTeamInfo(it) } ?: emptySet(),
        Instant.ofEpochMilli(attributes.getExpectedValue<Number>(ChatMessageAttribute.MSG_TIMESTAMP).toLong()),
        attributes.getOptionalValue<String>(ChatMessageAttribute.MSG_CONTENT),
        attributes.getExpectedValue<String>(ChatMessageAttribute.MSG_THREAD_ID),
        when (type) {
            // Only geomessages carry a title. Chat messages always get null here.
            Message.MessageType.CHAT -> null
            Message.MessageType.GEOMESSAGE -> attributes.getOptionalValue<String>(ChatMessageAttribute.MSG_TITLE)
        },
        null,
        when (type) {
            Message.MessageType.CHAT -> null
            // The sketch was assigned in the GEOMESSAGE branch above, so the same type reaches
            // this branch with that value.
            Message.MessageType.GEOMESSAGE -> sketch!!
        },
        when (type) {
            Message.MessageType.CHAT -> null
            Message.MessageType.GEOMESSAGE -> geomessageSketchJsonGeomessageType(sketch!!)
        },
        when (type) {
            Message.MessageType.CHAT -> null
            Message.MessageType.GEOMESSAGE -> geomessageSketchJsonColor(sketch!!)
        },
        Instant.ofEpochMilli(attributes.getExpectedValue<Number>(ChatMessageAttribute.MSG_STALE).toLong()),
        attributes.getExpectedValue<String>(ChatMessageAttribute.CREATED_USER),
        Instant.ofEpochMilli(attributes.getExpectedValue<Number>(ChatMessageAttribute.CREATED_DATE).toLong()),
        attributes.getExpectedValue<String>(ChatMessageAttribute.LAST_EDITED_USER),
        toInstant(attributes.getExpectedValue<Number>(ChatMessageAttribute.LAST_EDITED_DATE).toLong()),
        location,
        emptySet(),
        false,
        true
    )
}
