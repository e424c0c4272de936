/*
 * Turns instants, byte counts, percentages, coordinates, geomessage types and strings into display
 * text, file-name-safe text or colour codes. Display formats use the default locale and the system
 * zone. Timestamp types meant for files and queries use the pattern stored on the DateFormatType,
 * in UTC. Resource text comes from the getString and getContext helpers.
 */
package com.esri.responder.tennineone.common.util

import android.text.format.DateUtils
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.dependencyInjection.getContext
import com.esri.responder.tennineone.architecture.dependencyInjection.getString
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow

fun Instant.format(type: DateFormatType): String = formatDate(this, type)

@JvmName("formatDateOf") fun Instant.formatDate(type: DateFormatType): String = formatDate(this, type)

/**
 * Display variants follow the user's locale and time zone. The three machine-facing types format
 * type.formatString in UTC. LOG_FILE uses SimpleDateFormat in the default time zone.
 */
fun formatDate(instant: Instant, type: DateFormatType): String = when (type) {
    DateFormatType.MISSION_LIST -> DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(Locale.getDefault())
        .withZone(ZoneId.systemDefault()).format(instant)
    DateFormatType.OFFLINE_MAP_ITEM,
    DateFormatType.MISSION_OVERVIEW,
    DateFormatType.DRAWING_DETAILS,
    DateFormatType.MATERIAL_ITEM,
    DateFormatType.MEMBER_DETAILS -> {
        val date = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)
            .withLocale(Locale.getDefault())
            .withZone(ZoneId.systemDefault()).format(instant)
        val time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
            .withLocale(Locale.getDefault())
            .withZone(ZoneId.systemDefault()).format(instant)
        "$date  •  $time"
    }
    DateFormatType.TASK_LIST -> DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT, FormatStyle.SHORT)
        .withLocale(Locale.getDefault())
        .withZone(ZoneId.systemDefault()).format(instant)
    // Uses Android DateUtils with the app context, so the date part leaves out the year.
    DateFormatType.CHAT_THREAD_ITEM -> {
        val date = DateUtils.formatDateTime(getContext(), instant.toEpochMilli(), DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR)
        val time = DateUtils.formatDateTime(getContext(), instant.toEpochMilli(), DateUtils.FORMAT_SHOW_TIME)
        "$date $time"
    }
    DateFormatType.IMAGE_FILE_DATE_TIMESTAMP,
    DateFormatType.ARCGIS_QUERY_TIMESTAMP,
    DateFormatType.DOWNLOAD_MEDIATOR -> DateTimeFormatter.ofPattern(type.formatString)
        .withZone(ZoneId.ofOffset("UTC", ZoneOffset.UTC)).format(instant)
    DateFormatType.LOG_FILE -> SimpleDateFormat(type.formatString, Locale.getDefault())
        .format(instant.toEpochMilli())
}

/**
 * Uses decimal units of 1000, and the exponent floor(log1000(bytes)) picks the prefix. For
 * example, 1500 gives exp 1 and 1500/1000 = 1.5, which is shown as "1.5 kB". Values below 1000 are
 * returned as plain bytes, such as "999 B". The number is formatted in the default locale.
 */
fun formatByteCount(bytes: Long): String {
    val unit = 1000
    if (bytes < unit) return "$bytes B"
    val exp = (ln(bytes.toDouble()) / ln(unit.toDouble())).toInt()
    val pre = ("k" + "MGTPE")[exp - 1]
    return String.format("%.1f %sB", bytes / unit.toDouble().pow(exp.toDouble()), pre)
}

/**
 * The integer is taken as whole percent, so 42 becomes 0.42, which the locale percent format
 * renders as something like "42%".
 */
fun formatPercentage(value: Int): String =
    NumberFormat.getPercentInstance().format(value / 100.toFloat())

@JvmName("formatLocationOf") fun Location.formatLocation(): String = formatLocation(this)

/**
 * Prints absolute degrees with up to six decimals, rounding up in magnitude, and appends the
 * hemisphere label chosen by sign, with zero counting as north or east. For example, latitude
 * -12.3456781 prints 12.345679 followed by the south label.
 */
fun formatLocation(location: Location): String {
    val decimalFormat = DecimalFormat("###.######")
    decimalFormat.roundingMode = RoundingMode.CEILING

    val hemisphereLatitude = if (location.latitude < 0) R.string.bearing_south else R.string.bearing_north
    val hemisphereLongitude = if (location.longitude < 0) R.string.bearing_west else R.string.bearing_east

    return "${decimalFormat.format(abs(location.latitude))}${getString(hemisphereLatitude)}, ${decimalFormat.format(abs(location.longitude))}${getString(hemisphereLongitude)}"
}

/**
 * Rectangle, circle and polygon all share the polygon label.
 */
fun Message.GeomessageType.getTypeText() : String = getString(when (this) {
    Message.GeomessageType.POINT -> R.string.drawing_point
    Message.GeomessageType.LINE -> R.string.drawing_line
    Message.GeomessageType.RECTANGLE  -> R.string.drawing_polygon
    Message.GeomessageType.CIRCLE -> R.string.drawing_polygon
    Message.GeomessageType.POLYGON -> R.string.drawing_polygon
    Message.GeomessageType.FREE_HAND -> R.string.drawing_freehand
    Message.GeomessageType.UNKNOWN -> R.string.unknown
})

/**
 * Removes the specified substring range from a String.
 * @param prefix start removing at the first occurrence of this substring.
 * @param suffix finish removing at the last occurrence of this substring, defaults to [prefix].
 * @receiver the String to remove data from.
 * @return the String with the range removed.
 */
fun String.removeBetween(prefix: CharSequence, suffix: CharSequence? = null): String {
    // The removed span runs from the first occurrence of prefix to the end of the last occurrence
    // of suffix, so "a[x]b[y]c" with "[" and "]" becomes "ac".
    val end = (suffix ?: prefix).toString()
    return this.replace(
        this.subSequence(
            indexOf(prefix.toString()),
            lastIndexOf(end) + end.length).toString(),
        "")
}

fun String.normalizeUrlAsFileName(): String = this
    .replace("//", "∕∕") // Double slash (//), U+2215
    .replace("/", "-") // Single slash (/)
    .replace(":", "꞉") // Colon (:) (https), U+A789
    .replace(".", "·") // Middle dot (.), U+00B7

/**
 * Generates a consistent hex color code based on a [String].
 * Uses only [String.hashCode] & discards alpha value.
 * @receiver [String] to hash
 * @return hex color string
 */
fun String.toHexColorCode(): String {
    // Masking keeps the low 24 bits of the hash, which also makes negative hashes non-negative. A
    // hash of 0xABCD gives "ABCD", which the loop below pads to "#00ABCD".
    var code = Integer.toString(this.hashCode() and 0x00_FF_FF_FF, 16).toUpperCase(Locale.ROOT)
    while (code.length < 6) {
        code = "0$code"
    }

    code = code.toUpperCase(Locale.ROOT)

    return "#$code"
}

@JvmName("toHexColorCodeOf") fun toHexColorCode(string: String) = string.toHexColorCode()
