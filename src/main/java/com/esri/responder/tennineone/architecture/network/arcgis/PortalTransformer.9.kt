package com.esri.responder.tennineone.architecture.network.arcgis

import com.esri.arcgisruntime.data.Field
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.network.arcgis.entity.ArcGISField
import com.esri.responder.tennineone.common.util.normalizeUrlAsFileName
import com.esri.responder.tennineone.common.util.removeBetween
import `j$`.time.Instant
import java.util.Calendar
import java.util.UUID

private const val GEOMETRY = "geometry"

fun Map<String, Any>.getExpectedValue(question: ReportForm.Question, fieldName: String): Report.Answer =
    question.toReportAnswer(this[fieldName] ?: throw Exception("Expected value for $fieldName but was null!"))

fun Map<String, Any>.getOptionalValue(question: ReportForm.Question, fieldName: String): Report.Answer? {
    val rawValue = runCatching { this[fieldName] }.getOrNull()
    return rawValue?.let { question.toReportAnswer(it) }
}

fun <T : Any> Map<String, Any>.getExpectedValue(attribute: ArcGISField): T =
    attribute.type.castValue(this[attribute.key] ?: throw Exception("Expected value for ${attribute.key} but was null!"))

fun <T : Any> Map<String, Any>.getOptionalValue(attribute: ArcGISField): T? {
    return this[attribute.key]?.let { attribute.type.castValue(it) }
}

@Suppress("UNCHECKED_CAST")
private fun <T : Any> Field.Type.castValue(value: Any): T {
    return (when (this) {
        Field.Type.INTEGER -> when (value) {
            is Int -> value
            is Double -> value.toInt()
            else -> value.toString().toInt()
        }
        Field.Type.FLOAT -> value as Float
        Field.Type.DOUBLE -> value.toString().toDouble()
        Field.Type.TEXT -> value as String
        Field.Type.DATE -> when (value) {
            is Calendar -> value.timeInMillis
            is Double -> value.toLong()
            else -> value.toString().toLong()
        }
        Field.Type.BLOB -> TODO("Need parsing for Blob")
        Field.Type.OID -> when (value) {
            is Long -> value
            is Double -> value.toLong()
            else -> value.toString().toLong()
        }
        Field.Type.GLOBALID -> value as String
        Field.Type.UNKNOWN,
        Field.Type.SHORT,
        Field.Type.GUID,
        Field.Type.GEOMETRY,
        Field.Type.RASTER,
        Field.Type.XML-> TODO()
    } as T)
}

internal fun Number.toInstant() = Instant.ofEpochMilli(toLong())
internal fun Long.toInstant() = Instant.ofEpochMilli(this)

internal fun String.fromArcGisUUIDString() = replace("{","").replace("}","").uppercase()
internal fun String.toArcGisUUIDString() = "{${uppercase()}}"

internal fun String.fromLayerObjectIdToObjectId(): Long {
    return if (contains("[LAYER]")) {
        // Drop the "[LAYER]...[LAYER]" prefix and keep the numeric id
        removeBetween("[LAYER]").toLong()
    } else {
        toLong()
    }
}

internal fun Long.objectIdToLayerObjectId(layerUrl: String?): String {
    var layerObjectId = toString()
    if (layerUrl != null) {
        val name = layerUrl.normalizeUrlAsFileName()
        layerObjectId = "[LAYER]$name[LAYER]$layerObjectId"
    }
    return layerObjectId
}

internal fun createLocalLayerObjectId(layerUrl: String?): String {
    return buildString {
        append("[LAYER]")

        if (layerUrl != null) {
            val name = layerUrl.normalizeUrlAsFileName()
            append("${name}_")
        }

        append("local_")
        append(UUID.randomUUID())
        append("[LAYER]")

        append("-1")
    }
}
