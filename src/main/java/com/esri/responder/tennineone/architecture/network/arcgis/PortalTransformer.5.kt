package com.esri.responder.tennineone.architecture.network.arcgis

import com.esri.responder.tennineone.architecture.database.entity.arcgis.ArcGISData
import com.esri.responder.tennineone.architecture.database.entity.arcgis.FeatureLayerInfo
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.ReportFeatureField
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.TaskAttribute
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.portalEnumToTaskPriority
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.portalEnumToTaskStatus
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.toPortalEnum
import com.esri.responder.tennineone.architecture.network.arcgis.entity.portalItem.ReportFormAttachmentsField
import com.esri.responder.tennineone.architecture.network.arcgis.entity.portalItem.ReportFormField
import com.esri.responder.tennineone.architecture.network.arcgis.entity.portalItem.ReportFormQuestionField
import com.esri.responder.tennineone.architecture.network.arcgis.entity.portalItem.ReportFormValidationField
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessage
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessageType
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.Operation
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.TaskData
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.time.Instant
import java.util.UUID

// Keeps null attribute values so cleared fields are sent to the server
private val serverMessageGson: Gson = GsonBuilder().serializeNulls().create()

// Maps a task feature to a Task; epoch-millisecond attributes become Instants.
fun TaskData.toTask(data: ArcGISData): Task {
    val location = feature.geometry.toLocation()
    val attributes = feature.attributes
    return Task(
            id = attributes.getExpectedValue<Long>(TaskAttribute.ID).objectIdToLayerObjectId(data.featureLayerInfo.tasks.featureServiceUrl),
            missionId = attributes.getExpectedValue<String>(TaskAttribute.MISSION_ID),
            assigneeUserName = attributes.getOptionalValue<String>(TaskAttribute.ASSIGNED_TO),
            reportFormId = attributes.getOptionalValue<String>(TaskAttribute.REPORT_FORM_ID),
            reportId = attributes.getOptionalValue<String>(TaskAttribute.REPORT_URL)?.let { reportUrl ->
                try {
                    // The report URL ends in the feature's object id, so ".../FeatureServer/2/42"
                    // splits into the layer URL ".../FeatureServer/2" and object id 42. With no
                    // '/', substring(0, -1) throws, and a non-numeric tail fails toLong; either
                    // way the catch leaves reportId null.
                    val reportLayerUrl = reportUrl.substring(0, reportUrl.lastIndexOf('/'))
                    val reportObjectId = reportUrl.substring(reportUrl.lastIndexOf('/') + 1).toLong()
                    reportObjectId.objectIdToLayerObjectId(reportLayerUrl)
                } catch (e: Exception) {
                    null
                }
            },
            description = attributes.getExpectedValue<String>(TaskAttribute.DESCRIPTION),
            notes = attributes.getOptionalValue<String>(TaskAttribute.NOTES),
            status = attributes.getExpectedValue<Int>(TaskAttribute.STATUS).portalEnumToTaskStatus(),
            priority = attributes.getExpectedValue<Int>(TaskAttribute.PRIORITY).portalEnumToTaskPriority(),
            title = attributes.getExpectedValue<String>(TaskAttribute.NAME),
            dueDate = attributes.getOptionalValue<Long>(TaskAttribute.DUE_DATE)?.let { Instant.ofEpochMilli(it) },
            // The created date is read from the stale time attribute
            createdDate = Instant.ofEpochMilli(attributes.getExpectedValue<Long>(TaskAttribute.STALE_TIME)),
            creatorUsername = attributes.getExpectedValue<String>(TaskAttribute.CREATED_USER),
            staleTime = Instant.ofEpochMilli(attributes.getExpectedValue<Long>(TaskAttribute.STALE_TIME)),
            lastEditedUserName = attributes.getExpectedValue<String>(TaskAttribute.LAST_EDITED_USER),
            lastEditedDate = Instant.ofEpochMilli(attributes.getExpectedValue<Long>(TaskAttribute.LAST_EDITED_DATE)),

            location = location,
            photoAttachments = emptySet(),
            synced = true
    )
}

/**
 * Builds a TASK server message carrying this task's attributes and location.
 * The object id is only sent for [Operation.UPDATE] and [Operation.DELETE].
 */
@Throws(JSONException::class)
fun Task.toServerMessage(senderUserName: String, layerUrl: String, operation: Operation = Operation.UPDATE, reportFormLayerUrl: String? = null): ServerMessage {
    val attributes =
            JSONObject().apply {
                // A field whose branch yields Kotlin null is never put, so it is left out of the
                // message. A field that yields JSONObject.NULL is sent as an explicit null, which
                // clears it on the server.
                TaskAttribute.values().forEach { field ->
                    when (field) {
                        // For any other operation the object id is left out of the message.
                        TaskAttribute.ID -> when (operation) {
                            Operation.UPDATE -> id.fromLayerObjectIdToObjectId()
                            Operation.DELETE -> id.fromLayerObjectIdToObjectId()
                            else -> null
                        }
                        TaskAttribute.NAME -> title
                        TaskAttribute.MISSION_ID -> missionId
                        TaskAttribute.DESCRIPTION -> description
                        TaskAttribute.STATUS -> status.toPortalEnum()
                        // Declined comment, declined date, report service URL and photos are never
                        // sent from here.
                        TaskAttribute.DECLINED_COMMENT -> null
                        TaskAttribute.NOTES -> notes
                        TaskAttribute.PRIORITY -> priority.toPortalEnum()
                        TaskAttribute.DUE_DATE -> dueDate?.toEpochMilli()
                        // Only the date matching the current status is sent, taken from
                        // lastEditedDate. The other status dates are left out rather than cleared.
                        TaskAttribute.ASSIGNED_DATE -> when (status) {
                            Task.Status.ASSIGNED -> lastEditedDate.toEpochMilli()
                            else -> null
                        }
                        TaskAttribute.COMPLETED_DATE -> when (status) {
                            Task.Status.COMPLETED -> lastEditedDate.toEpochMilli()
                            else -> null
                        }
                        TaskAttribute.PAUSED_DATE -> when (status) {
                            Task.Status.PAUSED -> lastEditedDate.toEpochMilli()
                            else -> null
                        }
                        TaskAttribute.IN_PROGRESS_DATE -> when (status) {
                            Task.Status.IN_PROGRESS -> lastEditedDate.toEpochMilli()
                            else -> null
                        }
                        TaskAttribute.DECLINED_DATE -> null
                        TaskAttribute.ASSIGNED_TO -> assigneeUserName
                        // Sent as an explicit null so that removing the form from the task also
                        // clears it on the server.
                        TaskAttribute.REPORT_FORM_ID -> reportFormId ?: JSONObject.NULL
                        // This builds the same "<layer url>/<object id>" shape that toTask splits
                        // at the last '/'. Without either part, the URL is cleared.
                        TaskAttribute.REPORT_URL -> when {
                            ((reportId != null) && (reportFormLayerUrl != null)) -> "$reportFormLayerUrl/${reportId.fromLayerObjectIdToObjectId()}"
                            else -> JSONObject.NULL
                        }
                        TaskAttribute.STALE_TIME -> staleTime.toEpochMilli()
                        TaskAttribute.LAST_EDITED_USER -> lastEditedUserName ?: JSONObject.NULL
                        TaskAttribute.LAST_EDITED_DATE -> lastEditedDate.toEpochMilli()
                        TaskAttribute.REPORT_SERVICE_URL -> null
                        TaskAttribute.PHOTOS_AND_FILES -> null

                        TaskAttribute.CREATED_USER -> creatorUsername
                        TaskAttribute.CREATED_DATE -> createdDate.toEpochMilli()
                    }?.let { put(field.key, it) }
                }
            }
                    .toString()
                    .let {
                        // Round-tripping through the JSON string turns JSONObject.NULL into real
                        // null map values. serializeNulls then keeps those keys when TaskData is
                        // serialized below.
                        serverMessageGson.fromJson<LinkedTreeMap<String, Any?>>(it, object : TypeToken<LinkedTreeMap<String, Any?>>() {}.type)
                    }

    // TaskData is serialized and parsed back into a JsonObject, so ServerMessage carries a plain
    // JSON tree with the explicit nulls intact.
    val data = TaskData(layerUrl, operation.key, TaskData.FeatureData(attributes, location.toPointGeometry()))
            .let { JsonParser.parseString(serverMessageGson.toJson(it)).asJsonObject }
    // Each call gets a fresh random id and the current time, so sending the same task twice
    // produces two distinct messages.
    return ServerMessage(
            id = UUID.randomUUID().toString(),
            missionId = missionId,
            type = ServerMessageType.TASK.key,
            timestamp = Instant.now().toEpochMilli(),
            sentByAgentId = senderUserName,
            data = data
    )
}

// Parses report form JSON into the report form and the layer info of its report layer
fun String.jsonToReportFormAndLayerInfoPair(missionId: String): Pair<ReportForm, FeatureLayerInfo.LayerInfo> {
    val parent = JSONObject(this)
    // Missing text fields fall back to "ERROR". The header, description, submit, settings and
    // attachments objects and the type string are required, and a missing one throws
    // JSONException.
    val reportFormId = parent.optString(ReportFormField.REPORT_FORM_ID.tag, "ERROR")
    val header = parent.getJSONObject(ReportFormField.HEADER_INFO.tag)
    val name = header.optString(ReportFormField.HEADER_TITLE.tag, "ERROR")
    val description = parent.getJSONObject(ReportFormField.DESCRIPTION_INFO.tag).optString(ReportFormField.DESCRIPTION_TITLE.tag, "ERROR")
    val submitText = parent.getJSONObject(ReportFormField.SUBMIT_INFO.tag).optString(ReportFormField.SUBMIT_BUTTON_TEXT.tag, "ERROR")
    // A missing questions array gives an empty question list.
    val questions = parent.optJSONArray(ReportFormQuestionField.QUESTIONS_INFO.tag)?.toString()?.jsonToReportFormQuestions() ?: mutableListOf()
    // The settings object is mapped directly onto ReportForm.Settings by Gson field names.
    val settings = Gson().fromJson(parent.getJSONObject(ReportFormField.SETTINGS.tag).toString(), ReportForm.Settings::class.java)
    val type = parent.getString(ReportFormField.TYPE.tag).let { ReportForm.Type.fromString(it) }
    val reportLayerUrl = parent.optString(ReportFormField.REPORT_LAYER_URL.tag, "ERROR")
    // The layer id is the last path segment, e.g. ".../FeatureServer/3" gives 3. A trailing '/'
    // leaves an empty segment and gives -1, and a non-numeric segment throws
    // NumberFormatException.
    val reportLayerId = reportLayerUrl.split("/").last().let { if (it.isNotEmpty()) it.toLong() else -1L }
    val reportSRField = ReportFeatureField.ID.key
    // The layer info reuses the form name and uses the report ID field key.
    val reportLayerInfo = FeatureLayerInfo.LayerInfo(reportLayerId, name, reportSRField, reportLayerUrl)
    // Attachments count as disabled unless the flag is present and true.
    val includesAttachments = parent
            .getJSONObject(ReportFormAttachmentsField.ATTACHMENTS_INFO.tag)
            .optBoolean(ReportFormAttachmentsField.ATTACHMENTS_ENABLED.tag, false)
    return Pair(
            ReportForm(
                    id = reportFormId,
                    missionId = missionId,
                    name = name,
                    description = description,
                    questions = questions,
                    settings = settings,
                    type = type,
                    submitText = submitText,
                    includesAttachments = includesAttachments,
            ),
            reportLayerInfo
    )
}

// Used for report form JSON -> ReportForm.Question
fun String.jsonToReportFormQuestions(): List<ReportForm.Question> {
    return JSONArray(this).let { questionsArray ->
        mutableListOf<ReportForm.Question>().apply {
            (0 until questionsArray.length()).forEach { q ->
                (questionsArray.optJSONObject(q))?.let { question: JSONObject ->
                    val questionType = ReportForm.Question.Type.fromEsriQuestionTypeText(
                            question.getString(ReportFormQuestionField.QUESTION_TYPE.tag)
                    )
                    // Each question type adds at most one validation, so this set has zero or one
                    // entry.
                    val validationRange = mutableSetOf<ReportForm.Question.Validation>()
                    question.optJSONObject(ReportFormValidationField.VALIDATION_INFO.tag)?.let { validation ->
                        when (questionType) {
                            // Text limits default to disabled, with max -1 when absent.
                            ReportForm.Question.Type.SINGLE_LINE_TEXT,
                            ReportForm.Question.Type.MULTI_LINE_TEXT -> validation
                                    .optJSONObject(ReportFormValidationField.VALIDATION_VALUE_RANGE_INFO.tag)
                                    ?.let {
                                        validationRange.add(
                                                ReportForm.Question.Validation.TextValidation.ValueRange(
                                                        include = it.optBoolean(ReportFormValidationField.VALIDATION_ENABLED.tag, false),
                                                        max = it.optInt(ReportFormValidationField.VALIDATION_MAX.tag, -1)
                                                )
                                        )
                                    }
                            // Number validation defaults to disabled and not whole-number only.
                            ReportForm.Question.Type.NUMBER -> validation
                                    .optJSONObject(ReportFormValidationField.VALIDATION_VALUE_RANGE_INFO.tag)
                                    ?.let {
                                        validationRange.add(
                                                ReportForm.Question.Validation.NumberValidation.ValueRange(
                                                        include = it.optBoolean(ReportFormValidationField.VALIDATION_ENABLED.tag, false),
                                                        whole = it.optBoolean(ReportFormValidationField.VALIDATION_INTEGER.tag, false)
                                                )
                                        )
                                    }
                            ReportForm.Question.Type.DATE_TIME -> validation
                                    .optJSONObject(ReportFormValidationField.VALIDATION_VALUE_RANGE_INFO.tag)
                                    ?.let {
                                        validationRange.add(
                                                ReportForm.Question.Validation.DateTimeValidation.ValueRange(
                                                        include = it.optBoolean(ReportFormValidationField.VALIDATION_ENABLED.tag, false)
                                                )
                                        )
                                    }
                            // Choice, drop-down and unknown types carry no validation, even if the
                            // JSON has one.
                            ReportForm.Question.Type.SINGLE_CHOICE,
                            ReportForm.Question.Type.MULTIPLE_CHOICE,
                            ReportForm.Question.Type.DROP_DOWN,
                            ReportForm.Question.Type.UNKNOWN -> Unit
                        }
                    }
                    // Choices stay empty when the choices object or its item array is missing.
                    var choices: List<ReportForm.Question.Choice> = emptyList()
                    question.optJSONObject(ReportFormQuestionField.QUESTION_CHOICES_INFO.tag)
                            ?.optJSONArray(ReportFormQuestionField.QUESTION_CHOICES_ITEM.tag)
                            ?.let {
                                choices = Gson().fromJson(it.toString(), object : TypeToken<List<ReportForm.Question.Choice>>() {}.type)
                            }
                    // With no fallback, optString returns "" for a missing default value.
                    val defaultValue = question.optString(ReportFormQuestionField.QUESTION_DEFAULT_VALUE.tag)
                    add(
                            ReportForm.Question(
                                    id = question.optString(ReportFormQuestionField.QUESTION_ID.tag, "ERROR"),
                                    index = question.optInt(ReportFormQuestionField.QUESTION_POSITION.tag, -1),
                                    name = question.optString(ReportFormQuestionField.QUESTION_NAME.tag, "ERROR"),
                                    fieldName = question.optString(ReportFormQuestionField.QUESTION_FIELD_NAME.tag, "ERROR"),
                                    type = questionType,
                                    label = question.optString(ReportFormQuestionField.QUESTION_LABEL.tag, "ERROR"),
                                    description = question.optString(ReportFormQuestionField.QUESTION_DESCRIPTION.tag, "ERROR"),
                                    required = question.optBoolean(ReportFormQuestionField.QUESTION_REQUIRED.tag, false),
                                    validationRange = validationRange,
                                    codedValues = choices
                                            .toSet()
                                            .takeIf { it.isNotEmpty() },
                                    defaultValue = defaultValue
                            )
                    )
                }
            }
        }
    }
}
