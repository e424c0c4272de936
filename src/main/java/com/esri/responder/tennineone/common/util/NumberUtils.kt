/*
 * Rounds doubles, converts numbers to and from a JSON string that records their boxed type, and
 * sums Long values over an Iterable. serialize and deserializeNumber form a pair: the type tag
 * written by one chooses the parser in the other, so a value comes back as the same numeric class.
 */
package com.esri.responder.tennineone.common.util

import kotlin.math.pow
import kotlin.math.roundToLong

import org.json.JSONException
import org.json.JSONObject

/**
 * NaN gives 0.0. For example, 3.14159.round(2) computes 314.159, rounds to 314 and returns 3.14.
 * roundToLong clamps to the Long range, so very large products are capped.
 */
fun Double.round(numberOfDecimalPlaces: Int): Double =
    if (!this.isNaN()) {
        // A negative count rounds to tens or hundreds: 1234.0.round(-2) uses multiplier 0.01,
        // rounds 12.34 to 12 and returns 1200.0.
        val multiplier = 10.0.pow(numberOfDecimalPlaces)
        (this * multiplier).roundToLong() / multiplier
    } else 0.0

@Throws(JSONException::class)
fun Number.serialize(): String {

    val json = JSONObject()
    // Every branch stores the value as its toString text, e.g. 5L becomes
    // {"type":"Long","value":"5"}; types outside the six listed, such as BigDecimal, throw.
    when (this) {
        is Long -> {
            json.put("type", "Long")
            json.put("value", this.toString())
        }
        is Int -> {
            json.put("type", "Int")
            json.put("value", this.toString())
        }
        is Short -> {
            json.put("type", "Short")
            json.put("value", this.toString())
        }
        is Byte -> {
            json.put("type", "Byte")
            json.put("value", this.toString())
        }
        is Double -> {
            json.put("type", "Double")
            json.put("value", this.toString())
        }
        is Float -> {
            json.put("type", "Float")
            json.put("value", this.toString())
        }
        else -> throw RuntimeException("Unknown or unsupported numeric type")
    }

    return json.toString()
}

@Throws(JSONException::class)
fun String.deserializeNumber(): Number {

    // Try to parse JSON. If it fails, the string was not serialized
    val json = JSONObject(this)

    // A missing type or value key throws JSONException, and a value that is not a string fails the
    // cast with ClassCastException.
    return when (json.get("type")) {
        "Long" -> (json.get("value") as String).toLong()
        "Int" -> (json.get("value") as String).toInt()
        "Short" -> (json.get("value") as String).toShort()
        "Byte" -> (json.get("value") as String).toByte()
        "Double" -> (json.get("value") as String).toDouble()
        "Float" -> (json.get("value") as String).toFloat()
        else -> throw RuntimeException("Unknown or unsupported numeric type")
    }
}

/**
 * An empty Iterable returns 0; additions past Long.MAX_VALUE wrap around without an error.
 */
fun <T> Iterable<T>.sumByLong(selector: (T) -> Long): Long {
    var sum: Long = 0
    for (element in this) {
        sum += selector(element)
    }
    return sum
}
