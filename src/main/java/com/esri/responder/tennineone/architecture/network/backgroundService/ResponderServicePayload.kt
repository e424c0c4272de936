package com.esri.responder.tennineone.architecture.network.backgroundService

import android.os.Bundle
import android.os.Parcelable
import com.esri.responder.tennineone.common.system.SystemUtils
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
            putString(type.name, SystemUtils.gson.toJson(value))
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
        return SystemUtils.gson.fromJson<Any?>(json, requestedType)
    }
    val clazz = Class.forName(className)
    runCatching { clazz.getField("INSTANCE").get(null) }.getOrNull()?.let { return it }
    return SystemUtils.gson.fromJson(json, clazz)
}
