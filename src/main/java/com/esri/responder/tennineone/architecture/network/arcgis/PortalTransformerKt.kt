/*
 * Converts ArcGIS chat features and mission-server payloads into local Message, Task, Report and
 * LocationTrack entities, and builds outgoing server messages. An incoming ServerMessage carries a
 * type and a JSON payload. getData and toFeature decode that payload with the shared
 * serverMessageGson, choosing the class by the message type. toFeature then passes the decoded
 * payload to the converter for the entity the caller asked for. Both chat converters read the same
 * attributes, and they fill the sketch, sketch type and color only for geomessages.
 */
package com.esri.responder.tennineone.architecture.network.arcgis

import com.esri.arcgisruntime.data.Feature
import com.esri.responder.tennineone.architecture.database.entity.arcgis.ArcGISData
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.esri.responder.tennineone.architecture.database.entity.common.enums.MemberType
import com.esri.responder.tennineone.architecture.database.entity.mission.LocationTrack
import com.esri.responder.tennineone.architecture.database.entity.mission.Material
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.database.impl.room.Converters
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.ChatMessageAttribute
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessage
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessageType
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.AttachmentMessageData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.AuthorizationData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.ChatMessageData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.LocationTrackData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.MissionUpdate
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.Operation
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.PresenceData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.ReportData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.ServerData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.SubscriptionData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.TaskData
import com.esri.responder.tennineone.common.util.geomessageSketchJsonColor
import com.esri.responder.tennineone.common.util.geomessageSketchJsonGeomessageType
import com.esri.responder.tennineone.common.util.toLocation
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant
import java.util.UUID

// Turns chat features and chat message payloads into Message objects.
fun Feature.toMessage(
    data: ArcGISData,
    attachments: Set<com.esri.arcgisruntime.data.Attachment>
): Message {
    // MSG_TYPE is read as any Number and narrowed with toInt before fromCode maps it, so a code
    // stored as a Long or a Double still selects the same type.
    val type =
        Message.MessageType.fromCode(
            attributes.getExpectedValue<Number>(ChatMessageAttribute.MSG_TYPE).toInt()
        )
    // Only geomessages read MSG_SKETCH, and chat messages keep null here. This when has no else
    // branch, so every value of MessageType must be listed. A new type would need a branch here
    // and in every other when on type in this file.
    val sketch: String? =
        when (type) {
            Message.MessageType.CHAT -> null
            Message.MessageType.GEOMESSAGE -> attributes.getExpectedValue<String>(ChatMessageAttribute.MSG_SKETCH)
        }

    // Arguments are positional, so their order must follow the Message constructor exactly. The ID
    // attribute is turned into the stored id by objectIdToLayerObjectId with the communications
    // feature service URL. MSG_MEMBERS is a comma-separated list collapsed into a set, so "a,b,a"
    // gives {a, b}, and a missing value gives an empty set. MSG_TEAMS is parsed by the Room
    // Converters, the same code used for stored team info. The two nulls after the thread id leave
    // those slots empty when reading from a feature.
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
            // sketch was assigned in the matching GEOMESSAGE branch above, so this !! and the two
            // below read that same value. Chat messages take the null branches and never
            // dereference it.
            Message.MessageType.GEOMESSAGE -> sketch!!
        },
        when (type) {
            Message.MessageType.CHAT -> null
            // The geomessage type and the color are both pulled out of the sketch JSON, so all
            // three fields come from the single MSG_SKETCH attribute.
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
        attributes.getExpectedValue<Number>(ChatMessageAttribute.LAST_EDITED_DATE).toLong().toInstant(),
        // Features without a usable geometry fall back to a zero location
        geometry?.toLocation(attributes.getOptionalValue<String>(ChatMessageAttribute.DATA_SOURCE))
            ?: Location(0.0, 0.0),
        attachments.map { it.id.toString() }.toSet()
    )
}

/**
 * Reads the same attributes as Feature.toMessage, but from the feature inside a chat payload. It
 * differs in four ways: the location stays null when that feature has no geometry, a geomessage
 * takes its title from MSG_TITLE, the attachment set is empty, and two trailing flags are passed
 * as false and true.
 */
fun ChatMessageData.toMessage(data: ArcGISData): Message {
    // The geometry is converted without a data source argument, unlike the feature version. There
    // is no zero-location fallback, so null flows straight into the Message.
    val location = feature.geometry?.toLocation()
    val attributes = feature.attributes
    val type =
        Message.MessageType.fromCode(
            attributes.getExpectedValue<Number>(ChatMessageAttribute.MSG_TYPE).toInt()
        )
    // Kept in step with Feature.toMessage, so the sketch rules, the no-else when and the
    // one-read-per-sketch pattern apply here in the same way.
    val sketch: String? =
        when (type) {
            Message.MessageType.CHAT -> null
            Message.MessageType.GEOMESSAGE -> attributes.getExpectedValue<String>(ChatMessageAttribute.MSG_SKETCH)
        }

    // The argument order must stay aligned with Feature.toMessage. The MSG_TITLE slot fills the
    // first of the two constructor arguments that the feature version leaves null.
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
            Message.MessageType.CHAT -> null
            // MSG_TITLE is optional, so a geomessage without a title still converts with a null
            // title.
            Message.MessageType.GEOMESSAGE -> attributes.getOptionalValue<String>(ChatMessageAttribute.MSG_TITLE)
        },
        null,
        when (type) {
            Message.MessageType.CHAT -> null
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
        attributes.getExpectedValue<Number>(ChatMessageAttribute.LAST_EDITED_DATE).toLong().toInstant(),
        location,
        emptySet(),
        false,
        true
    )
}


fun Mission.modifyMembersEventDiff(addedMembers: Collection<Member>): MissionUpdate.EventDiff {
    return MissionUpdate.EventDiff(
            MissionUpdate.EventData(
                    missionProperties = MissionUpdate.MissionProperties(null, null, null, null)
            ),
            "",
            "",
            Operation.UNKNOWN,
            MissionUpdate.ChangeSource.UNKNOWN,
            MissionUpdate.UpdateType.UNKNOWN
    )
}

fun Mission.modifyTeamEventDiff(team: Team): MissionUpdate.EventDiff {
    return MissionUpdate.EventDiff(
            MissionUpdate.EventData(
                    missionProperties = MissionUpdate.MissionProperties(null, null, null, null)
            ),
            "",
            "",
            Operation.UNKNOWN,
            MissionUpdate.ChangeSource.UNKNOWN,
            MissionUpdate.UpdateType.UNKNOWN
    )
}

fun Mission.modifyMaterialEventDiff(material: Material): MissionUpdate.EventDiff {
    return MissionUpdate.EventDiff(
            MissionUpdate.EventData(
                    missionProperties = MissionUpdate.MissionProperties(null, null, null, null)
            ),
            "",
            "",
            Operation.UNKNOWN,
            MissionUpdate.ChangeSource.UNKNOWN,
            MissionUpdate.UpdateType.UNKNOWN
    )
}

/**
 * Serializes the whole ServerMessage with the same serverMessageGson that getData and toFeature
 * use to decode payloads, so the field naming matches in both directions.
 */
fun ServerMessage.toJson(): String = serverMessageGson.toJson(this)

/**
 * Decodes dataJson into the payload class tied to the message type, then casts it to the caller's
 * T. Because T is reified, the cast is checked at run time. Asking for the wrong class, such as
 * reading a CHAT message as TaskData, throws ClassCastException. runCatching followed by
 * getOrThrow passes that error, or any Gson parsing error, to the caller unchanged.
 */
inline fun <reified T : Any> ServerMessage.getData(): T = kotlin.runCatching {
    when (this@getData.type) {
        ServerMessageType.SUBSCRIPTION -> serverMessageGson.fromJson(dataJson, SubscriptionData::class.java) as T
        ServerMessageType.CHAT -> serverMessageGson.fromJson(dataJson, ChatMessageData::class.java) as T
        ServerMessageType.ATTACHMENT -> serverMessageGson.fromJson(dataJson, AttachmentMessageData::class.java) as T
        ServerMessageType.REPORT -> serverMessageGson.fromJson(dataJson, ReportData::class.java) as T
        ServerMessageType.TASK -> serverMessageGson.fromJson(dataJson, TaskData::class.java) as T
        ServerMessageType.TRACK -> serverMessageGson.fromJson(dataJson, LocationTrackData::class.java) as T
        ServerMessageType.INFO -> serverMessageGson.fromJson(dataJson, MissionUpdate::class.java) as T
        ServerMessageType.SERVER -> serverMessageGson.fromJson(dataJson, ServerData::class.java) as T
        ServerMessageType.AUTHORIZATION -> serverMessageGson.fromJson(dataJson, AuthorizationData::class.java) as T
        ServerMessageType.PRESENCE -> serverMessageGson.fromJson(dataJson, PresenceData::class.java) as T

        // UNKNOWN messages skip decoding, and the raw dataJson itself is cast to T, so the caller
        // must ask for the type that dataJson has.
        ServerMessageType.UNKNOWN -> dataJson as T

    }
}.getOrThrow()

/**
 * Creates a message to the server.
 */
fun createServerMessage(
        missionId: String,
        senderUserName: String,
        type: ServerMessageType,
        typeData: JsonObject,
        timeStamp: Instant = Instant.now()
) =
        ServerMessage(
                id = UUID.randomUUID().toString(),
                resourceId = missionId,
                rawTimeStampInMs = timeStamp.toEpochMilli(),
                senderUserName = senderUserName,
                rawTypeString = type.key,
                rawData = typeData
        )

/**
 * Creates a message to the server to get updates regarding the subject.
 */
fun createSubscriptionMessage(
        missionId: String,
        senderUserName: String,
        subscriptions: Collection<SubscriptionData.Subscription>
) =
        createServerMessage(
                missionId = missionId,
                senderUserName = senderUserName,
                type = ServerMessageType.SUBSCRIPTION,
                typeData = JsonParser.parseString(serverMessageGson.toJson(SubscriptionData(
                        action = SubscriptionData.Action.SUBSCRIBE.rawSource,
                        rawSubscriptions = subscriptions.filter { it != SubscriptionData.Subscription.UNKNOWN }.map { it.rawSource }.sorted()
                ))).asJsonObject
        )

// Turns a server message into the feature type requested by T, decoding its payload with the
// server message Gson, casting it to the payload type of that feature and passing it to the
// matching converter. Decoding or cast failures are rethrown as they are.
@Suppress("UNCHECKED_CAST")
inline fun<reified T> ServerMessage.toFeature(data: ArcGISData, reportForm: ReportForm? = null): T {
  // The branch is chosen by the requested class, but the payload is still decoded by the message's
  // own type and only then cast to the class that branch needs. A TASK message requested as
  // Message therefore decodes to TaskData and fails the ChatMessageData cast. The outer cast to T
  // always succeeds for a supported branch, because each converter returns the class that selected
  // it.
  return when(T::class) {
    // Only a payload that decodes to ChatMessageData, which the CHAT type produces, passes this
    // cast. The result is then converted by ChatMessageData.toMessage with the same ArcGISData.
    Message::class -> (runCatching {
        when (type) {
          ServerMessageType.CHAT -> serverMessageGson.fromJson(dataJson, ChatMessageData::class.java)
          ServerMessageType.ATTACHMENT -> serverMessageGson.fromJson(dataJson, AttachmentMessageData::class.java)
          ServerMessageType.INFO -> serverMessageGson.fromJson(dataJson, MissionUpdate::class.java)
          ServerMessageType.TASK -> serverMessageGson.fromJson(dataJson, TaskData::class.java)
          ServerMessageType.REPORT -> serverMessageGson.fromJson(dataJson, ReportData::class.java)
          ServerMessageType.TRACK -> serverMessageGson.fromJson(dataJson, LocationTrackData::class.java)
          ServerMessageType.SUBSCRIPTION -> serverMessageGson.fromJson(dataJson, SubscriptionData::class.java)
          ServerMessageType.SERVER -> serverMessageGson.fromJson(dataJson, ServerData::class.java)
          ServerMessageType.AUTHORIZATION -> serverMessageGson.fromJson(dataJson, AuthorizationData::class.java)
          ServerMessageType.PRESENCE -> serverMessageGson.fromJson(dataJson, PresenceData::class.java)
          ServerMessageType.UNKNOWN -> dataJson
        } as ChatMessageData
      }.getOrThrow()).toMessage(data)
    // The decoding is the same as in the Message branch, and it is accepted only when it yields
    // TaskData, which the TASK type produces. toTask then builds the Task from it and data.
    Task::class -> (runCatching {
        when (type) {
          ServerMessageType.CHAT -> serverMessageGson.fromJson(dataJson, ChatMessageData::class.java)
          ServerMessageType.ATTACHMENT -> serverMessageGson.fromJson(dataJson, AttachmentMessageData::class.java)
          ServerMessageType.INFO -> serverMessageGson.fromJson(dataJson, MissionUpdate::class.java)
          ServerMessageType.TASK -> serverMessageGson.fromJson(dataJson, TaskData::class.java)
          ServerMessageType.REPORT -> serverMessageGson.fromJson(dataJson, ReportData::class.java)
          ServerMessageType.TRACK -> serverMessageGson.fromJson(dataJson, LocationTrackData::class.java)
          ServerMessageType.SUBSCRIPTION -> serverMessageGson.fromJson(dataJson, SubscriptionData::class.java)
          ServerMessageType.SERVER -> serverMessageGson.fromJson(dataJson, ServerData::class.java)
          ServerMessageType.AUTHORIZATION -> serverMessageGson.fromJson(dataJson, AuthorizationData::class.java)
          ServerMessageType.PRESENCE -> serverMessageGson.fromJson(dataJson, PresenceData::class.java)
          ServerMessageType.UNKNOWN -> dataJson
        } as TaskData
      }.getOrThrow()).toTask(data)
    // A Report also needs its form, so a null reportForm skips decoding entirely. The elvis then
    // throws IllegalArgumentException with the text "Report requires a reportForm". With a form,
    // REPORT payloads decode to ReportData and go to toReport.
    Report::class -> reportForm?.let { form ->
      (runCatching {
        when (type) {
          ServerMessageType.CHAT -> serverMessageGson.fromJson(dataJson, ChatMessageData::class.java)
          ServerMessageType.ATTACHMENT -> serverMessageGson.fromJson(dataJson, AttachmentMessageData::class.java)
          ServerMessageType.INFO -> serverMessageGson.fromJson(dataJson, MissionUpdate::class.java)
          ServerMessageType.TASK -> serverMessageGson.fromJson(dataJson, TaskData::class.java)
          ServerMessageType.REPORT -> serverMessageGson.fromJson(dataJson, ReportData::class.java)
          ServerMessageType.TRACK -> serverMessageGson.fromJson(dataJson, LocationTrackData::class.java)
          ServerMessageType.SUBSCRIPTION -> serverMessageGson.fromJson(dataJson, SubscriptionData::class.java)
          ServerMessageType.SERVER -> serverMessageGson.fromJson(dataJson, ServerData::class.java)
          ServerMessageType.AUTHORIZATION -> serverMessageGson.fromJson(dataJson, AuthorizationData::class.java)
          ServerMessageType.PRESENCE -> serverMessageGson.fromJson(dataJson, PresenceData::class.java)
          ServerMessageType.UNKNOWN -> dataJson
        } as ReportData
      }.getOrThrow()).toReport(data, form)
    } ?: throw IllegalArgumentException(T::class.java.simpleName + " requires a reportForm")
    // Location tracks come from TRACK messages that decode to LocationTrackData and are converted
    // with toLocationTrack. Any other requested class falls through to the else branch and throws
    // IllegalArgumentException naming it.
    LocationTrack::class -> (runCatching {
        when (type) {
          ServerMessageType.CHAT -> serverMessageGson.fromJson(dataJson, ChatMessageData::class.java)
          ServerMessageType.ATTACHMENT -> serverMessageGson.fromJson(dataJson, AttachmentMessageData::class.java)
          ServerMessageType.INFO -> serverMessageGson.fromJson(dataJson, MissionUpdate::class.java)
          ServerMessageType.TASK -> serverMessageGson.fromJson(dataJson, TaskData::class.java)
          ServerMessageType.REPORT -> serverMessageGson.fromJson(dataJson, ReportData::class.java)
          ServerMessageType.TRACK -> serverMessageGson.fromJson(dataJson, LocationTrackData::class.java)
          ServerMessageType.SUBSCRIPTION -> serverMessageGson.fromJson(dataJson, SubscriptionData::class.java)
          ServerMessageType.SERVER -> serverMessageGson.fromJson(dataJson, ServerData::class.java)
          ServerMessageType.AUTHORIZATION -> serverMessageGson.fromJson(dataJson, AuthorizationData::class.java)
          ServerMessageType.PRESENCE -> serverMessageGson.fromJson(dataJson, PresenceData::class.java)
          ServerMessageType.UNKNOWN -> dataJson
        } as LocationTrackData
      }.getOrThrow()).toLocationTrack(data)
    else -> throw IllegalArgumentException(T::class.java.simpleName + " is not a supported feature type")
  } as T
}
