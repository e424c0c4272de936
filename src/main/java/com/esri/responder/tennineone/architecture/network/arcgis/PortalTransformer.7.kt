package com.esri.responder.tennineone.architecture.network.arcgis

import android.util.Log

import com.esri.arcgisruntime.ArcGISRuntimeException
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReference
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.responder.tennineone.architecture.database.entity.arcgis.ArcGISData
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.esri.responder.tennineone.architecture.database.entity.common.enums.MemberType
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.InfoAttribute
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.PointGeometry
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.ReportFeatureField
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessage
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessageType
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.MissionUpdate
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.Operation
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.ReportData
import com.esri.responder.tennineone.common.util.toCalendar
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken

import java.time.Instant
import java.util.UUID

import org.json.JSONObject

// Conversions between reports, mission updates and feature attributes.
private val serverMessageGson = Gson()

/**
 * Only questions on the form that have an answer of the matching answer type are written. A
 * mismatched answer type, or a question type not listed below, leaves that field out of the
 * attributes.
 */
fun Report.toFeatureProperties(linkedReportForm: ReportForm): FeatureProperties {
    // Create a point from the location
    val point = location.toPoint()

    // Create the default attributes map
    val attributes = mutableMapOf<String, Any?>()

    val offlineEditedFields = mutableSetOf<String>()

    // Add all the custom questions
    linkedReportForm.questions.forEach { question ->
        answers.find { question.fieldName == it.fieldName() }?.let { answer ->
            when (question.type) {
                ReportForm.Question.Type.SINGLE_LINE_TEXT,
                ReportForm.Question.Type.MULTI_LINE_TEXT -> {
                    if (answer is Report.Answer.TextAnswer) {
                        attributes[question.fieldName] = answer.answer
                    }
                }
                ReportForm.Question.Type.NUMBER -> {
                    if (answer is Report.Answer.NumberAnswer) {
                        attributes[question.fieldName] = answer.answer
                    }
                }
                ReportForm.Question.Type.SINGLE_CHOICE -> {
                    if (answer is Report.Answer.SingleChoiceAnswer) {
                        attributes[question.fieldName] = answer.answer
                    }
                }
                ReportForm.Question.Type.MULTIPLE_CHOICE -> {
                    if (answer is Report.Answer.MultipleChoiceAnswer) {
                        // Choices are stored as one comma-separated string, so ["a", "b"] becomes
                        // "a,b".
                        attributes[question.fieldName] = answer.answer.joinToString(",")
                    }
                }
                ReportForm.Question.Type.DROP_DOWN -> {
                    if (answer is Report.Answer.DropDownAnswer) {
                        attributes[question.fieldName] = answer.answer
                    }
                }
                ReportForm.Question.Type.DATE_TIME -> {
                    if (answer is Report.Answer.DateTimeAnswer) {
                        attributes[question.fieldName] = answer.answer.toCalendar()
                    }
                }
                else -> {}
            }
        }
    }

    // The same converted object id fills the ID attribute and, as a string, the globalId.
    val objectId = id.fromLayerObjectIdToObjectId()
    attributes[ReportFeatureField.ID.key] = objectId
    attributes[ReportFeatureField.MISSION_ID.key] = linkedReportForm.missionId
    attributes[ReportFeatureField.REPORT_TYPE.key] = linkedReportForm.title
    // This is null when the report has no linked task.
    attributes[ReportFeatureField.TASK_ID.key] = linkedTaskId?.toInt()
    // Every feature gets the same fixed stale time, given in epoch milliseconds and converted to a
    // Calendar.
    attributes[ReportFeatureField.STALE_TIME.key] = toInstant(2384424000000L).toCalendar()

    return FeatureProperties(
            id = id,
            idField = ReportFeatureField.ID,
            globalId = objectId.toString(),
            attributes = attributes,
            geometry = point,
            offlineEditedFields = offlineEditedFields
    )
}

/**
 * Rebuilds a Report from a server feature. Required questions go through getExpectedValue, while
 * optional ones return null and are dropped by mapNotNull.
 */
fun ReportData.toReport(data: ArcGISData, reportForm: ReportForm): Report {
    val location = feature.geometry.toLocation()
    val attributes = feature.attributes
    val missionId = attributes.getExpectedValue<String>(ReportFeatureField.MISSION_ID)

    // Required questions must be present, optional ones are skipped when missing
    val answers = reportForm.questions.mapNotNull { question ->
        if (question.isRequired) {
            attributes.getExpectedValue(question, question.fieldName)
        } else {
            attributes.getOptionalValue(question, question.fieldName)
        }
    }

    // With no layer info for this form's id, the report's object id cannot be mapped to a layer
    // object id, so this throws.
    val reportLayerInfo = data.featureLayerInfo.getReportLayerInfo(reportForm.id)
        ?: throw Exception("ReportForm LayerInfo not found")

    // Ids and dates are read as Number and then converted with toLong(), so any numeric
    // representation in the attributes is accepted.
    return Report(
        attributes.getExpectedValue<Number>(ReportFeatureField.ID).toLong()
            .objectIdToLayerObjectId(reportLayerInfo.featureServiceUrl),
        missionId,
        reportForm.id,
        attributes.getOptionalValue<Long>(ReportFeatureField.TASK_ID)
            ?.objectIdToLayerObjectId(data.featureLayerInfo.tasks.featureServiceUrl),
        answers,
        toInstant(attributes.getExpectedValue<Number>(ReportFeatureField.STALE_TIME).toLong()),
        attributes.getExpectedValue<String>(ReportFeatureField.CREATED_USER),
        toInstant(attributes.getExpectedValue<Number>(ReportFeatureField.CREATED_DATE).toLong()),
        attributes.getExpectedValue<String>(ReportFeatureField.LAST_EDITED_USER),
        toInstant(attributes.getExpectedValue<Number>(ReportFeatureField.LAST_EDITED_DATE).toLong()),
        location,
        emptySet(),
        true
    )
}

/**
 * Builds a REPORT message for the mission. Fields whose value is null are left out entirely.
 * Unanswered questions are instead sent as explicit JSON nulls.
 */
fun Report.toServerMessage(
    senderUserName: String,
    reportForm: ReportForm,
    layerUrl: String,
    operation: Operation = Operation.ADD
): ServerMessage {
    val properties = JSONObject()

    // Map the default values
    ReportFeatureField.values().mapNotNull { attribute ->
        val value = when (attribute) {
            // Only UPDATE and DELETE carry the object id, so an ADD message has no ID key.
            ReportFeatureField.ID -> {
                when (operation) {
                    Operation.UPDATE,
                    Operation.DELETE -> id.fromLayerObjectIdToObjectId()
                    else -> null
                }
            }
            ReportFeatureField.MISSION_ID -> missionId
            ReportFeatureField.REPORT_TYPE -> reportForm.title
            ReportFeatureField.TASK_ID -> linkedTaskId
            ReportFeatureField.CREATED_USER -> creatorUsername
            ReportFeatureField.CREATED_DATE -> createdDate.toEpochMilli()
            // Last-edited user and date are never sent, so these keys are always absent.
            ReportFeatureField.LAST_EDITED_USER -> null
            ReportFeatureField.LAST_EDITED_DATE -> null
            ReportFeatureField.STALE_TIME -> staleTime.toEpochMilli()
        }
        if (value == null) {
            null
        } else {
            attribute to value
        }
    }.forEach { (attribute, value) ->
        properties.put(attribute.key, value)
    }

    reportForm.questions.forEach { question ->
        val answer = answers.firstOrNull { it.fieldName() == question.fieldName }
        when (answer) {
            is Report.Answer.TextAnswer -> properties.put(answer.fieldName, answer.answer)
            is Report.Answer.NumberAnswer -> properties.put(answer.fieldName, answer.answer)
            is Report.Answer.SingleChoiceAnswer -> properties.put(answer.fieldName, answer.answer)
            is Report.Answer.MultipleChoiceAnswer -> properties.put(answer.fieldName, answer.answer)
            is Report.Answer.DropDownAnswer -> properties.put(answer.fieldName, answer.answer)
            is Report.Answer.DateTimeAnswer -> properties.put(answer.fieldName, answer.answer.toEpochMilli())
            is Report.Answer.UnknownAnswer -> properties.put(answer.fieldName, answer.answer)
            // A question with no answer still appears, with the value JSONObject.NULL.
            null -> properties.put(question.fieldName, JSONObject.NULL)
        }
    }

    // The JSONObject is round-tripped through its string form into a Gson map so Gson can
    // serialise the payload. Gson reads untyped numbers as Double, so a date of 1700000000000 ends
    // up as a Double in this map.
    val parsedProperties = serverMessageGson.fromJson<LinkedTreeMap<String, Any>>(
        properties.toString(),
        object : TypeToken<LinkedTreeMap<String, Any>>() {}.type
    )

    val reportPayload = ReportData(
        reportId = layerUrl,
        operation = operation.key,
        featureData = ReportData.FeatureData(
            properties = parsedProperties,
            location = location.toPointGeometry()
        )
    )
    // The payload is serialised and re-parsed into a JsonObject because ServerMessage takes a
    // parsed JSON tree.
    val parsedPayload = JsonParser.parseString(serverMessageGson.toJson(reportPayload)).asJsonObject

    // Each call generates a new random message id, so sending the same report twice yields two
    // distinct messages.
    return ServerMessage(
        id = UUID.randomUUID().toString(),
        destinationId = missionId,
        type = ServerMessageType.REPORT.key,
        sentAt = Instant.now().toEpochMilli(),
        senderUserName = senderUserName,
        payload = parsedPayload
    )
}

/**
 * ArcGIS points take x first, so longitude is x and latitude is y. The default spatial reference
 * is WGS84.
 */
fun Location.toPoint(
    spatialReference: SpatialReference = SpatialReferences.getWgs84()
): Point {
    return Point(longitude, latitude, spatialReference)
}

/**
 * Returns (latitude, longitude), which is y before x after projecting to WGS84. It returns null
 * when the projection throws ArcGISRuntimeException.
 */
fun Point.toLatLong(): Pair<Double, Double>? {
    return try {
        val projectedGeometry = GeometryEngine.project(this, SpatialReferences.getWgs84()) as Point
        Pair(projectedGeometry.y, projectedGeometry.x)
    } catch (e: ArcGISRuntimeException) {
        Log.d("ArcGISPortalTransformer", "Failed to project geometry", e)
        null
    }
}

/**
 * Altitude becomes z, and the spatial reference is always WGS84.
 */
private fun Location.toPointGeometry(): PointGeometry {
    return PointGeometry(
        x = longitude,
        y = latitude,
        z = altitude,
        spatialReference = PointGeometry.SpatialReferenceData(
            wkid = SpatialReferences.getWgs84().wkid
        )
    )
}

/**
 * Builds an INFO message. The event time comes from timeStamp, while sentAt is always taken from
 * the clock at send time.
 */
fun createInfoServerMessage(
    missionId: String,
    senderUserName: String,
    layerUrl: String,
    eventDiff: MissionUpdate.EventDiff,
    timeStamp: Instant = Instant.now()
): ServerMessage {
    // The event data is stored as a JSON string in the EVENT_DATA attribute.
    val eventData = serverMessageGson.toJson(eventDiff.data)

    val properties = JSONObject()

    InfoAttribute.values().mapNotNull { infoAttribute ->
        val value = when (infoAttribute) {
            InfoAttribute.ID -> Unit
            InfoAttribute.APP_ID -> MemberType.RESPONDER.appId
            InfoAttribute.EVENT_TIME -> timeStamp.toEpochMilli()
            InfoAttribute.MISSION_ID -> missionId
            InfoAttribute.USERNAME -> senderUserName
            InfoAttribute.PORTAL_OBJECT_GLOBAL_ID -> eventDiff.portalObjectId
            InfoAttribute.CHANGE_SOURCE -> eventDiff.changeSource.key
            InfoAttribute.PORTAL_OPERATION -> eventDiff.operation.key
            InfoAttribute.EVENT_DATA -> eventData
            InfoAttribute.UPDATE_TYPE -> eventDiff.updateType.key
        }
        if (value == null) {
            null
        } else {
            infoAttribute to value
        }
    }.forEach { (infoAttribute, value) ->
        properties.put(infoAttribute.key, value)
    }

    val parsedProperties = serverMessageGson.fromJson<LinkedTreeMap<String, Any>>(
        properties.toString(),
        object : TypeToken<LinkedTreeMap<String, Any>>() {}.type
    )

    // eventDiff.data is carried twice: once as the JSON string in the properties and once as the
    // object here.
    val missionUpdatePayload = MissionUpdate(
        infoLayer = layerUrl,
        operation = eventDiff.operation.key,
        featureData = MissionUpdate.FeatureData(
            properties = parsedProperties
        ),
        eventDiff = MissionUpdate.Properties(
            portalObjectId = "",
            changeSource = MissionUpdate.ChangeSource.UNKNOWN.key,
            operation = Operation.UNKNOWN.key,
            data = eventDiff.data
        )
    )
    val parsedPayload = JsonParser.parseString(serverMessageGson.toJson(missionUpdatePayload)).asJsonObject

    return ServerMessage(
        id = UUID.randomUUID().toString(),
        destinationId = missionId,
        type = ServerMessageType.INFO.key,
        sentAt = Instant.now().toEpochMilli(),
        senderUserName = senderUserName,
        payload = parsedPayload
    )
}

// Builds a mission event diff with empty data; the update and status are not read
fun Mission.modifyMissionEventDiff(
    update: Mission,
    status: MissionUpdate.Status? = null
): MissionUpdate.EventDiff {
    return MissionUpdate.EventDiff(
        MissionUpdate.EventData(
            MissionUpdate.MissionProperties(
                name = null,
                status = null,
                description = null,
                timeRange = null
            )
        ),
        portalObjectId = "",
        userName = "",
        operation = Operation.UNKNOWN,
        changeSource = MissionUpdate.ChangeSource.UNKNOWN,
        updateType = MissionUpdate.UpdateType.UNKNOWN
    )
}
