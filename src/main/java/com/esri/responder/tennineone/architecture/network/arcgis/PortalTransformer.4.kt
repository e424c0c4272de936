package com.esri.responder.tennineone.architecture.network.arcgis

import com.esri.arcgisruntime.data.Attachment
import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.geometry.Point
import com.esri.responder.tennineone.architecture.database.entity.arcgis.ArcGISData
import com.esri.responder.tennineone.architecture.database.entity.arcgis.FeatureLayerInfo
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Message.MessageType
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.database.impl.room.Converters
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.ChatMessageAttribute
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.TaskAttribute
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.portalEnumToTaskPriority
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.portalEnumToTaskStatus
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.toPortalEnum
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessage
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessageType
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.ChatMessageData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.Operation
import com.esri.responder.tennineone.common.util.toCalendar
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import java.time.Instant
import java.util.Calendar
import java.util.UUID
import org.json.JSONObject
import org.json.JSONObject.NULL

private val serverMessageGson: Gson = Gson()

fun Message.toServerMessage(
    layerUrl: String,
    operation: Operation
): ServerMessage {
    val attrs = JSONObject()

    // A Kotlin null from a branch leaves the key out of the attributes entirely, while
    // JSONObject.NULL writes the key with an explicit JSON null.
    ChatMessageAttribute.values().forEach { attribute ->
        when (attribute) {
            // The server ID is only sent for updates and deletes. On other operations the key is
            // omitted so the server assigns one.
            ChatMessageAttribute.ID -> {
                when (operation) {
                    Operation.UPDATE, Operation.DELETE -> this.id
                    else -> null
                }
            }
            ChatMessageAttribute.MISSION_ID -> this.missionId
            ChatMessageAttribute.DEVICE_ID -> this.senderUserName
            ChatMessageAttribute.MSG_ID -> this.messageId
            ChatMessageAttribute.MSG_TYPE -> MessageType.toCode(this.messageType)
            // MSG_TIMESTAMP and MESSAGE_START both carry the message timestamp.
            ChatMessageAttribute.MSG_TIMESTAMP -> this.timeStamp.toEpochMilli()
            ChatMessageAttribute.MESSAGE_START -> this.timeStamp.toEpochMilli()
            ChatMessageAttribute.MSG_STALE -> this.staleTime.toEpochMilli()
            ChatMessageAttribute.MSG_TITLE -> {
                when (this.messageType) {
                    MessageType.GEOMESSAGE -> this.geomessageTitle
                    MessageType.CHAT -> NULL
                }
            }
            ChatMessageAttribute.MSG_SENDER -> this.senderUserName
            // Recipients are the direct user names plus every team member, minus the sender,
            // sorted and comma-joined. For example, users {b, a}, team members {c, a} and sender a
            // give "b,c". If that leaves nobody, an explicit null is sent.
            ChatMessageAttribute.MSG_RECEIVERS -> (
                    this.messageUserNames.toMutableSet() + this.messageTeamInfo.flatMap { teamInfo ->
                        teamInfo.members
                    }.toSet()
                    - this.senderUserName
                    ).takeIf { it.isNotEmpty() }?.sorted()?.joinToString(",") ?: NULL
            ChatMessageAttribute.MSG_MEMBERS -> this.messageUserNames
                .takeIf { it.isNotEmpty() }?.joinToString(",") ?: NULL
            ChatMessageAttribute.MSG_TEAMS -> this.messageTeamInfo
                .takeIf { it.isNotEmpty() }?.let { teamInfo -> Converters().setOfTeamInfoToString(teamInfo) } ?: NULL
            ChatMessageAttribute.MSG_CONTENT -> this.chatText
            ChatMessageAttribute.MSG_SKETCH -> {
                when (this.messageType) {
                    MessageType.GEOMESSAGE -> this.geomessageSketchJson
                    MessageType.CHAT -> NULL
                }
            }
            ChatMessageAttribute.APP_ID -> this.senderMemberType.appId
            ChatMessageAttribute.LOCATION_SOURCE -> {
                when (this.messageType) {
                    MessageType.GEOMESSAGE -> this.location?.source ?: NULL
                    MessageType.CHAT -> NULL
                }
            }
            ChatMessageAttribute.ALTITUDE -> NULL
            ChatMessageAttribute.MSG_THREAD_ID -> this.chatConversationKey
            ChatMessageAttribute.MSG_ATTACHMENTS -> NULL
            ChatMessageAttribute.DATA_SOURCE -> ""
            ChatMessageAttribute.CREATED_USER -> this.creatorUsername
            ChatMessageAttribute.CREATED_DATE -> this.createdDate.toEpochMilli()
            // The last-edited fields are never sent from here, because null omits them.
            ChatMessageAttribute.LAST_EDITED_DATE -> null
            ChatMessageAttribute.LAST_EDITED_USER -> null
        }?.let { nonNullValue -> attrs.put(attribute.key, nonNullValue) }
    }

    // Round-trips the JSONObject through its string form to get a Gson map that can be embedded in
    // ChatMessageData. Under Gson's default, numbers in this map come back as Double, including
    // the epoch-millisecond values.
    val attributes = serverMessageGson.fromJson<LinkedTreeMap<String, Any>>(
        attrs.toString(),
        object : TypeToken<LinkedTreeMap<String, Any>>(){}.type
    )

    val operationKey = operation.key
    val point = this.location?.toPointGeometry()
    val featureData = ChatMessageData.FeatureData(attributes, point)
    val messageData = ChatMessageData(layerUrl, operationKey, featureData)

    return ServerMessage(
        messageId = UUID.randomUUID().toString(),
        missionId = this.missionId,
        type = ServerMessageType.CHAT.key,
        timestamp = Instant.now().toEpochMilli(),
        senderId = this.senderUserName,
        recipientId = (
                this.messageUserNames.toMutableSet() + this.messageTeamInfo.flatMap { teamInfo ->
                    teamInfo.members
                }.toSet()
                - this.senderUserName
                ).takeIf { it.isNotEmpty() }?.sorted()?.joinToString(",") ?: "*",
        data = JsonParser.parseString(serverMessageGson.toJson(messageData)).asJsonObject
    )
}

fun Feature.toTask(
    data: ArcGISData,
    attachments: Set<Attachment>
): Task {
    // Falls back to (0.0, 0.0) when the extent center has no lat/long. The pair is (latitude,
    // longitude), as the Location below reads it.
    val locationPair: Pair<Double, Double> =
        this.geometry.extent.center.toLatLong() ?: Pair(0.0, 0.0)

    // Portal object IDs are only unique within a layer, so the ID is scoped to the tasks layer
    // URL. toFeatureProperties reverses this with fromLayerObjectIdToObjectId.
    val id = this.attributes.getExpectedValue<Number>(TaskAttribute.ID).toLong()
        .objectIdToLayerObjectId(data.featureLayerInfo.tasks.featureServiceUrl)

    val missionId: String = this.attributes.getExpectedValue(TaskAttribute.MISSION_ID)
    val assigneeUserName: String? = this.attributes.getOptionalValue(TaskAttribute.ASSIGNED_TO)
    val reportFormId: String? = this.attributes.getOptionalValue(TaskAttribute.REPORT_FORM_ID)
    // The report URL is the report layer URL followed by '/' and the report's object ID.
    val reportId: String? = this.attributes.getOptionalValue<String>(TaskAttribute.REPORT_URL)?.let { reportUrl ->
        try {
            val reportLayerFeatureServiceUrl = reportUrl.substring(0, reportUrl.lastIndexOf('/'))
            val reportObjectId = reportUrl.substring(reportUrl.lastIndexOf('/') + 1).toLong()

            reportObjectId.objectIdToLayerObjectId(reportLayerFeatureServiceUrl)
        } catch (e: Exception) {
            null
        }
    }
    val description: String = this.attributes.getExpectedValue(TaskAttribute.DESCRIPTION)
    val notes: String? = this.attributes.getOptionalValue(TaskAttribute.NOTES)
    val status = portalEnumToTaskStatus(this.attributes.getExpectedValue<Number>(TaskAttribute.STATUS).toInt())
    val priority = portalEnumToTaskPriority(this.attributes.getExpectedValue<Number>(TaskAttribute.PRIORITY).toInt())
    val title: String? = this.attributes.getOptionalValue(TaskAttribute.NAME)
    val dueDate: Instant? = this.attributes.getOptionalValue<Long>(TaskAttribute.DUE_DATE)?.let(Instant::ofEpochMilli)
    val staleTime = this.attributes.getExpectedValue<Number>(TaskAttribute.STALE_TIME).toLong()
        .let(Instant::ofEpochMilli)
    val creatorUsername: String = this.attributes.getExpectedValue(TaskAttribute.CREATED_USER)
    val createdDate = this.attributes.getExpectedValue<Number>(TaskAttribute.STALE_TIME).toLong()
        .let(Instant::ofEpochMilli)
    val lastEditedUserName: String = this.attributes.getExpectedValue(TaskAttribute.LAST_EDITED_USER)
    val lastEditedDate = this.attributes.getExpectedValue<Number>(TaskAttribute.LAST_EDITED_DATE).toLong()
        .let(Instant::ofEpochMilli)

    return Task(
        id,
        missionId,
        assigneeUserName,
        reportFormId,
        reportId,
        description,
        notes,
        status,
        priority,
        title,
        dueDate,
        staleTime,
        creatorUsername,
        createdDate,
        lastEditedUserName,
        lastEditedDate,
        Location(
            longitude = locationPair.second,
            latitude = locationPair.first
        ),
        attachments.map { attachment -> attachment.id.toString() }.toSet(),
        shouldNetwork = true
    )
}

fun Task.toFeatureProperties(reportFormLayerInfo: FeatureLayerInfo.LayerInfo?): FeatureProperties {
    val point: Point = this.location.toPoint()

    val properties = mutableMapOf<String, Any?>()

    val objectId = this.id.fromLayerObjectIdToObjectId()

    properties[TaskAttribute.ID.key] = objectId
    properties[TaskAttribute.MISSION_ID.key] = this.missionId
    properties[TaskAttribute.ASSIGNED_TO.key] = this.assigneeUserName
    properties[TaskAttribute.LAST_EDITED_USER.key] = this.lastEditedUserName
    properties[TaskAttribute.LAST_EDITED_DATE.key] = this.lastEditedDate.toEpochMilli()
    properties[TaskAttribute.REPORT_FORM_ID.key] = this.reportFormId
    // REPORT_URL is rebuilt as "<layer URL>/<object ID>" only when the layer info, form ID and
    // report ID are all present. Otherwise the key is not written at all, rather than written as
    // null.
    if (reportFormLayerInfo != null && this.reportFormId != null && this.reportId != null) {
        properties[TaskAttribute.REPORT_URL.key] =
            reportFormLayerInfo.featureServiceUrl + "/" + this.reportId!!.fromLayerObjectIdToObjectId()
    }
    properties[TaskAttribute.DESCRIPTION.key] = this.description
    properties[TaskAttribute.NOTES.key] = this.notes
    properties[TaskAttribute.STATUS.key] = toPortalEnum(this.status)
    properties[TaskAttribute.PRIORITY.key] = toPortalEnum(this.priority)
    properties[TaskAttribute.NAME.key] = this.title
    properties[TaskAttribute.DUE_DATE.key] = this.dueDate?.toCalendar()
    properties[TaskAttribute.STALE_TIME.key] = this.staleTime.toCalendar()

    // One Calendar taken at conversion time. Only the date field matching the current status is
    // set, and other statuses set none.
    val calendar = Calendar.getInstance()
    when (this.status) {
        Task.Status.ASSIGNED -> properties[TaskAttribute.ASSIGNED_DATE.key] = calendar
        Task.Status.PAUSED -> properties[TaskAttribute.PAUSED_DATE.key] = calendar
        Task.Status.IN_PROGRESS -> properties[TaskAttribute.IN_PROGRESS_DATE.key] = calendar
        Task.Status.COMPLETED -> properties[TaskAttribute.COMPLETED_DATE.key] = calendar
        else -> {}
    }

    // id keeps the layer-scoped ID for local matching, while objectId is the raw portal object ID
    // sent as the feature's key.
    return FeatureProperties(
        id = this.id,
        idAttribute = TaskAttribute.ID,
        objectId = objectId.toString(),
        properties = properties,
        geometry = point,
        attachments = emptySet()
    )
}
