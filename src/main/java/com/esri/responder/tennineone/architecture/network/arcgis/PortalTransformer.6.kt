package com.esri.responder.tennineone.architecture.network.arcgis

import com.esri.arcgisruntime.data.Feature
import com.esri.responder.tennineone.architecture.database.entity.arcgis.ArcGISData
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.ReportFeatureField
import com.esri.responder.tennineone.architecture.network.arcgis.entity.portalItem.ReportFormQuestionField
import com.esri.responder.tennineone.architecture.network.arcgis.entity.portalItem.ReportFormValidationField
import com.esri.responder.tennineone.common.util.toLocation
import com.google.gson.Gson

import `j$`.time.Instant
import `j$`.util.DesugarCalendar

import java.util.Calendar

import org.json.JSONArray
import org.json.JSONObject

fun List<ReportForm.Question>.toJson(): String {
    val jsonArray = JSONArray()
    forEach { question -> jsonArray.put(question.toJSONObject()) }
    return jsonArray.toString()
}

fun ReportForm.Question.toJSONObject(): JSONObject {
    val jsonObject = JSONObject()
    jsonObject.put(ReportFormQuestionField.QUESTION_ID.tag, id)
    jsonObject.put(ReportFormQuestionField.QUESTION_POSITION.tag, position)
    jsonObject.put(ReportFormQuestionField.QUESTION_NAME.tag, name)
    jsonObject.put(ReportFormQuestionField.QUESTION_FIELD_NAME.tag, fieldName)
    jsonObject.put(ReportFormQuestionField.QUESTION_TYPE.tag, type.esriQuestionTypeText)
    jsonObject.put(ReportFormQuestionField.QUESTION_LABEL.tag, label)
    jsonObject.put(ReportFormQuestionField.QUESTION_DESCRIPTION.tag, description)
    jsonObject.put(ReportFormQuestionField.QUESTION_REQUIRED.tag, isRequired)
    jsonObject.put(ReportFormQuestionField.QUESTION_DEFAULT_VALUE.tag, defaultValue)
    val validationJsonObject = JSONObject()
    validations.forEach {
        when (it) {
            is ReportForm.Question.Validation.TextValidation.ValueRange -> {
                val infoJsonObject = JSONObject()
                infoJsonObject.put(ReportFormValidationField.VALIDATION_ENABLED.tag, it.isEnabled)
                infoJsonObject.put(ReportFormValidationField.VALIDATION_MAX.tag, it.max)
                validationJsonObject.put(
                    ReportFormValidationField.VALIDATION_VALUE_RANGE_INFO.tag,
                    infoJsonObject
                )
            }
            is ReportForm.Question.Validation.MultipleChoiceValidation.InputCount -> Unit
            is ReportForm.Question.Validation.ImageValidation.InputCount -> {
                val infoJsonObject = JSONObject()
                infoJsonObject.put(ReportFormValidationField.VALIDATION_ENABLED.tag, it.isEnabled)
                infoJsonObject.put(ReportFormValidationField.VALIDATION_MAX.tag, it.max)
                infoJsonObject.put(ReportFormValidationField.VALIDATION_MIN.tag, it.min)
                validationJsonObject.put(
                    ReportFormValidationField.VALIDATION_INPUT_COUNT_INFO.tag,
                    infoJsonObject
                )
            }
            is ReportForm.Question.Validation.ImageValidation.AllowableFileType -> {
                val infoJsonObject = JSONObject()
                val extensionsJsonArray = JSONArray()
                it.types.forEach { type -> extensionsJsonArray.put(type.fileExtension) }
                infoJsonObject.put(
                    ReportFormValidationField.VALIDATION_ALLOWABLE_FILE_TYPE_INFO_FILE_EXTENSIONS.tag,
                    extensionsJsonArray
                )
                validationJsonObject.put(
                    ReportFormValidationField.VALIDATION_ALLOWABLE_FILE_TYPE_INFO.tag,
                    infoJsonObject
                )
            }
            is ReportForm.Question.Validation.NumberValidation.ValueRange -> {
                val infoJsonObject = JSONObject()
                infoJsonObject.put(ReportFormValidationField.VALIDATION_ENABLED.tag, it.isEnabled)
                infoJsonObject.put(ReportFormValidationField.VALIDATION_INTEGER.tag, it.isInteger)
                validationJsonObject.put(ReportFormValidationField.VALIDATION_INFO.tag, infoJsonObject)
            }
            is ReportForm.Question.Validation.DateTimeValidation.ValueRange -> {
                val infoJsonObject = JSONObject()
                infoJsonObject.put(ReportFormValidationField.VALIDATION_ENABLED.tag, it.isEnabled)
                validationJsonObject.put(
                    ReportFormValidationField.VALIDATION_VALUE_RANGE_INFO.tag,
                    infoJsonObject
                )
            }
        }
    }
    jsonObject.put(ReportFormValidationField.VALIDATION_INFO.tag, validationJsonObject)
    choices?.let { nonNullChoices ->
        val choicesInfoJsonObject = JSONObject()
        val choicesJsonArray = JSONArray()
        nonNullChoices.forEach { choice ->
            val choiceJsonObject = JSONObject(Gson().toJson(choice))
            choicesJsonArray.put(choiceJsonObject)
        }
        choicesInfoJsonObject.put(ReportFormQuestionField.QUESTION_CHOICES_ITEM.tag, choicesJsonArray)
        jsonObject.put(ReportFormQuestionField.QUESTION_CHOICES_INFO.tag, choicesInfoJsonObject)
    }
    return jsonObject
}

fun Feature.toReport(
    data: ArcGISData,
    reportForm: ReportForm,
    attachments: Set<com.esri.arcgisruntime.data.Attachment>,
): Report? {
    val attributes = attributes
    val titleValue = attributes.getExpectedValue<String>(ReportFeatureField.REPORT_TYPE)
    val reportLayerInfo = data.featureLayerInfo.getReportLayerInfo(reportForm.id)
    return if (reportLayerInfo == null || titleValue != reportForm.title) {
        null
    } else {
        val answers = reportForm.questions.mapNotNull { question ->
            val fieldName = question.fieldName
            if (attributes.containsKey(fieldName)) {
                when (question.type) {
                    ReportForm.Question.Type.SINGLE_LINE_TEXT,
                    ReportForm.Question.Type.MULTI_LINE_TEXT ->
                        Report.Answer.TextAnswer(fieldName, "${this.attributes[fieldName] ?: ""}")
                    ReportForm.Question.Type.NUMBER -> {
                        this.attributes[fieldName]?.toString()?.let { value ->
                            Report.Answer.NumberAnswer(fieldName, value.toDouble())
                        }
                    }
                    ReportForm.Question.Type.SINGLE_CHOICE -> {
                        this.attributes[fieldName]?.toString()?.let { value ->
                            Report.Answer.SingleChoiceAnswer(fieldName, value)
                        }
                    }
                    ReportForm.Question.Type.MULTIPLE_CHOICE -> {
                        // The parsed answer is not kept, so multiple-choice answers are left out of the report
                        this.attributes[fieldName]?.toString()?.split(",")?.toSet()?.let { value ->
                            Report.Answer.MultipleChoiceAnswer(fieldName, value)
                            null
                        }
                    }
                    ReportForm.Question.Type.DROP_DOWN -> {
                        this.attributes[fieldName]?.toString()?.let { value ->
                            Report.Answer.DropDownAnswer(fieldName, value)
                        }
                    }
                    ReportForm.Question.Type.DATE_TIME -> {
                        (this.attributes[fieldName] as? Calendar)?.let { calendar ->
                            DesugarCalendar.toInstant(calendar)
                        }?.let { instant ->
                            Report.Answer.DateTimeAnswer(fieldName, instant)
                        }
                    }
                    ReportForm.Question.Type.UNKNOWN -> null
                }
            } else {
                null
            }
        }
        val reportId = attributes.getExpectedValue<Number>(ReportFeatureField.ID).toLong().objectIdToLayerObjectId(
            reportLayerInfo.featureServiceUrl
        )
        val missionId = attributes.getExpectedValue<String>(ReportFeatureField.MISSION_ID)
        val formId = reportForm.id
        val taskId = attributes.getOptionalValue<Long>(ReportFeatureField.TASK_ID)
            ?.objectIdToLayerObjectId(data.featureLayerInfo.tasks.featureServiceUrl)
        val createdUserId = attributes.getExpectedValue<String>(ReportFeatureField.CREATED_USER)
        val createdDate = Instant.ofEpochMilli(
            attributes.getExpectedValue<Number>(ReportFeatureField.CREATED_DATE).toLong()
        )
        val lastEditedUserId = attributes.getExpectedValue<String>(ReportFeatureField.LAST_EDITED_USER)
        val lastEditedDate = toInstant(attributes.getExpectedValue<Number>(ReportFeatureField.LAST_EDITED_DATE).toLong())
        val lastEditedInstant = Instant.ofEpochMilli(
            attributes.getExpectedValue<Number>(ReportFeatureField.STALE_TIME).toLong()
        )
        return Report(
            reportId = reportId,
            missionId = missionId,
            formId = formId,
            taskId = taskId,
            answers = answers,
            lastEditedInstant = lastEditedInstant,
            createdUserId = createdUserId,
            createdDate = createdDate,
            lastEditedUserId = lastEditedUserId,
            lastEditedDate = lastEditedDate,
            location = geometry.extent.center.toLocation(null),
            attachmentIds = attachments.map { it.id.toString() }.toSet(),
            isSynced = true
        )
    }
}

fun ReportForm.Question.toReportAnswer(value: Any): Report.Answer = when (type) {
    ReportForm.Question.Type.SINGLE_LINE_TEXT -> Report.Answer.TextAnswer(fieldName, value as String)
    ReportForm.Question.Type.MULTI_LINE_TEXT -> Report.Answer.TextAnswer(fieldName, value as String)
    ReportForm.Question.Type.NUMBER -> Report.Answer.NumberAnswer(fieldName, value.toString().toDouble().toInt())
    ReportForm.Question.Type.SINGLE_CHOICE -> Report.Answer.SingleChoiceAnswer(fieldName, value as String)
    ReportForm.Question.Type.MULTIPLE_CHOICE -> Report.Answer.UnknownAnswer(fieldName, value as String)
    ReportForm.Question.Type.DROP_DOWN -> Report.Answer.DropDownAnswer(fieldName, value as String)
    ReportForm.Question.Type.DATE_TIME -> Report.Answer.DateTimeAnswer(fieldName, (value as Number).toInstant())
    ReportForm.Question.Type.UNKNOWN -> Report.Answer.UnknownAnswer(fieldName, value as String)
}
