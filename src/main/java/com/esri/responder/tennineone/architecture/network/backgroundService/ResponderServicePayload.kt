package com.esri.responder.tennineone.architecture.network.backgroundService

import android.os.Bundle
import android.os.Parcelable
import com.esri.responder.tennineone.common.system.SystemUtils
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Commands and results carry their values in a "PAYLOAD" Bundle, one entry per PayloadType.
 * Values that Android can parcel go in as they are; entities and collections of them go in as
 * JSON together with their class name, so they survive the trip through an Intent.
 */
private const val PAYLOAD_KEY = "PAYLOAD"
private const val RESULT_TYPE_KEY = "RESULT_TYPE"
const val PAYLOAD_CLASS_SUFFIX = "_CLASS"

/**
 * The app's Gson, plus report answers (a sealed type) in the form the database stores them.
 */
private val payloadGson: Gson = SystemUtils.gson.newBuilder()
    .registerTypeHierarchyAdapter(Report.Answer::class.java, ReportAnswerAdapter)
    .create()

private object ReportAnswerAdapter : JsonSerializer<Report.Answer>, JsonDeserializer<Report.Answer> {
    override fun serialize(src: Report.Answer, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonParser.parseString(Report.Answer.serialize(listOf(src))).asJsonArray[0]

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Report.Answer =
        Report.Answer.deserializeAnswerList("[$json]").first()
}

fun Bundle.getPayload(): Bundle = getBundle(PAYLOAD_KEY) ?: Bundle()

fun Bundle.putPayload(payload: Bundle) = putBundle(PAYLOAD_KEY, payload)

/**
 * The ServiceResult or AggregateServerResult a result Bundle reports.
 */
fun Bundle.getResultType(): Enum<*> = getSerializable(RESULT_TYPE_KEY) as Enum<*>

fun Bundle.putResultType(result: Enum<*>) = putSerializable(RESULT_TYPE_KEY, result)

fun Bundle.putPayloadValue(type: ResponderService.PayloadType, value: Any?) {
    when {
        value == null -> remove(type.name)
        value is Parcelable -> putParcelable(type.name, value)
        value is Serializable && value !is Collection<*> && value !is Map<*, *> -> putSerializable(type.name, value)
        else -> {
            putString(type.name, payloadGson.toJson(value))
            putString(type.name + PAYLOAD_CLASS_SUFFIX, value.javaClass.name)
        }
    }
}

@Suppress("DEPRECATION", "UNCHECKED_CAST")
inline fun <reified T> Bundle.getPayloadValue(type: ResponderService.PayloadType): T {
    val className = getString(type.name + PAYLOAD_CLASS_SUFFIX)
        ?: return get(type.name) as T
    return payloadFromJson(getString(type.name)!!, className, object : TypeToken<T>() {}.type) as T
}

/**
 * A generic type (e.g. Set<MemberPresence>) is read with its full type; anything else with the
 * class it was written from, so a subclass of a sealed type comes back as itself. A Kotlin object
 * comes back as its single instance.
 */
fun payloadFromJson(json: String, className: String, requestedType: Type): Any? {
    if (requestedType is ParameterizedType) {
        return payloadGson.fromJson<Any?>(json, requestedType)
    }
    val clazz = Class.forName(className)
    runCatching { clazz.getField("INSTANCE").get(null) }.getOrNull()?.let { return it }
    return payloadGson.fromJson(json, clazz)
}
