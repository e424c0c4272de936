package com.esri.responder.tennineone.common.util

import android.content.Context
import android.text.format.DateUtils
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.dependencyInjection.getString
import java.time.Instant
import java.util.Calendar
import kotlin.math.abs

/**
 * Only whole seconds are compared, so sub-second parts are ignored.
 */
fun Instant.between(start: Instant, end: Instant, startInclusive: Boolean = true, endInclusive: Boolean = true) =
    ((if (startInclusive) (epochSecond >= start.epochSecond) else (epochSecond > start.epochSecond))
            && if (endInclusive) (epochSecond <= end.epochSecond) else (epochSecond < end.epochSecond))

/**
 * An instant anywhere in the current second counts as now.
 */
fun Instant.isNowOrAfter(other: Instant = Instant.now()) = (this.epochSecond >= other.epochSecond)

fun Instant.isNowOrBefore(other: Instant = Instant.now()) = (this.epochSecond <= other.epochSecond)

@JvmName("isNowOrBeforeOf") fun isNowOrBefore(instant: Instant, other: Instant = Instant.now()) = instant.isNowOrBefore(other)

/**
 * DEBUG USE ONLY
 * Returns the elapsed time between two [Instant]s as hours, minutes, seconds and milliseconds.
 * Returns string formatted as follows "NUMBER hour(s) • NUMBER min(s) • NUMBER sec(s) • NUMBER ms" e.g. "14 hour(s) • 35 min(s) • 12 sec(s) • 432 ms"
 * @param other another in which to compare, default is [Instant.now]
 *
 */
fun Instant.elapsedTimeStringDebug(other: Instant = Instant.now()): String {
    val difference = abs(this.toEpochMilli() - other.toEpochMilli())
    // Hours wrap at 24, so 25 hours shows as 1 hour.
    val hours = (difference / 3600000) % 24
    val minutes = ((difference / (1000 * 60)) % 60)
    val seconds = ((difference / 1000) % 60)
    val milliseconds = difference % 1000
    return "$hours hour(s) • $minutes min(s) • $seconds sec(s) • $milliseconds ms"
}

/**
 * Returns the elapsed time as hours and rounded minutes between [this] and [other] [Instant]s.
 * Returns [R.string.time_now] if both values are 0, and only the date of [this] if a day or more has elapsed.
 * @param other another in which to compare, default is [Instant.now]
 */
fun Instant.elapsedTimeString(context: Context, other: Instant = Instant.now()): String {
    // The absolute difference makes past and future instants read alike.
    val difference = abs(this.toEpochMilli() - other.toEpochMilli())
    var days = difference / 86400000
    var hours = (difference / 3600000) % 24
    var minutes = (difference / 60000) % 60

    minutes = when {
        // Under an hour, 2 to 9 minutes round to even numbers and longer spans to fives; 7 becomes
        // 8. Rounding 58 gives 60, which is carried below.
        hours > 0 -> (minutes).roundMinutesToNearestIncrement(5)
        minutes < 2 -> 0 // 0 minute, i.e. less than 2 minutes
        (2 .. 9).contains(minutes) -> (minutes).roundMinutesToNearestIncrement(2)
        else -> (minutes).roundMinutesToNearestIncrement(5)
    }

    // handle the case where we rounded minutes to 60, which would formally be an hour
    if (minutes == 60L) {
        minutes = 0
        hours = hours.inc()
    }
    // The carry can reach 24 hours, which becomes a day and shows the date.
    if (hours == 24L) {
        hours = 0
        days = days.inc()
    }

    if (days > 0) {
        minutes = 0
        hours = 0
    }

    val stringBuilder = StringBuilder()

    // From one day on, the date of this instant is shown without the year, not an elapsed time.
    if (days > 0) {
        return DateUtils.formatDateTime(
            context,
            this.toEpochMilli(),
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR)
    }

    val hourString = when {
        hours > 1 -> R.string.time_hours
        else -> R.string.time_hour
    }

    if (hours > 0 && days == 0L)
        stringBuilder.append(hours).append(" ").append(getString(hourString)).append(" ")

    val minuteString = when {
        minutes > 1 -> R.string.time_minutes
        else -> R.string.time_minute
    }

    if (minutes > 0)
        stringBuilder.append(minutes).append(" ").append(getString(minuteString))

    if (stringBuilder.isEmpty())
        stringBuilder.append(getString(R.string.time_now))

    // trim drops the space left after the hours when minutes are 0.
    return stringBuilder.trim().toString()
}

fun Instant.toCalendar() = Calendar.getInstance().apply { timeInMillis = toEpochMilli() }

// round minutes to the nearest multiple of the given increment
private fun Long.roundMinutesToNearestIncrement(increment: Int): Long {
    val minutesPerHour = 60.0
    val totalHours = this / minutesPerHour
    // This equals round(this / increment) * increment, with halves rounded up.
    return (Math.round(totalHours / (increment / minutesPerHour))) * increment
}
