/*
 * Stores a filled-in report as a Room row and turns its typed answers to and from one JSON string.
 * Each Answer subtype wraps one kind of value, and value() lets serialize handle them alike.
 * serialize writes the subtype's simple class name as "type", and deserializeAnswerList reads that
 * name back to pick the subtype and the getter for "answer". The two companion functions must
 * agree on those names and on how sets and instants are encoded. asReportSensor copies every field
 * unchanged into a ReportSensor.
 */
package com.esri.responder.tennineone.architecture.database.entity.mission

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * A filled-in report form: one [Answer] per answered question, optionally for the task
 * [linkedTaskId]. [isStoredOnServer] is false until the report has been sent.
 */
@Entity(tableName = "report_table")
data class Report(
    @PrimaryKey val id: String,
    val missionId: String,
    val reportFormId: String,
    val linkedTaskId: String?,
    val answers: List<Answer>,
    val staleTime: Instant,
    val creatorUsername: String,
    val createdDate: Instant,
    val lastEditedUserName: String,
    val lastEditedDate: Instant,
    val location: Location,
    val attachments: Set<String>,
    val isStoredOnServer: Boolean = false
) {
    /** The time the report goes stale. */
    val expireTime: Instant
        get() = staleTime

    /** This report as a sensor report. */
    val asReportSensor: ReportSensor
        get() = ReportSensor(id, missionId, reportFormId, linkedTaskId, answers, staleTime, creatorUsername,
            createdDate, lastEditedUserName, lastEditedDate, location, attachments, isStoredOnServer)

    /** The answer to the question whose field is [fieldName]. */
    sealed class Answer(val fieldName: String) {
        // Returns the same value as the property; the property's JVM getter is getFieldName, so
        // the two names don't clash.
        fun fieldName(): String = fieldName

        // Each subtype's simple class name is its "type" tag in the stored JSON, so renaming a
        // subtype makes answers already stored under the old name read back as UnknownAnswer.
        class TextAnswer(fieldName: String, val answer: String) : Answer(fieldName)
        class NumberAnswer(fieldName: String, val answer: Double) : Answer(fieldName)
        class SingleChoiceAnswer(fieldName: String, val answer: String) : Answer(fieldName)
        class MultipleChoiceAnswer(fieldName: String, val answer: Set<String>) : Answer(fieldName)
        class DropDownAnswer(fieldName: String, val answer: String) : Answer(fieldName)
        // Stored as epoch milliseconds, so any precision below a millisecond is lost on a round
        // trip.
        class DateTimeAnswer(fieldName: String, val answer: Instant) : Answer(fieldName)
        class UnknownAnswer(fieldName: String, val answer: String) : Answer(fieldName)

        // The when is exhaustive over the sealed subtypes, so a new subtype without a branch here
        // does not compile.
        private fun value(): Any = when (this) {
            is TextAnswer -> answer
            is NumberAnswer -> answer
            is SingleChoiceAnswer -> answer
            is MultipleChoiceAnswer -> answer
            is DropDownAnswer -> answer
            is DateTimeAnswer -> answer
            is UnknownAnswer -> answer
        }

        companion object {
            /** A JSON array of {type, fieldName, answer} objects. */
            fun serialize(answers: List<Answer>): String = JSONArray().apply {
                // For example, NumberAnswer("depth", 2.5) becomes
                // {"type":"NumberAnswer","fieldName":"depth","answer":2.5}, a multiple choice set
                // becomes a JSON array, and an empty list gives "[]".
                answers.forEach { answer ->
                    put(JSONObject().put("type", answer.javaClass.simpleName).put("fieldName", answer.fieldName).put("answer",
                        when (val value = answer.value()) {
                            is Set<*> -> JSONArray(value)
                            is Instant -> value.toEpochMilli()
                            else -> value
                        }))
                }
            }.toString()

            /**
             * Keeps the order of the array; a missing key or a value of the wrong kind makes the
             * JSONObject getter throw, which fails the whole list.
             */
            fun deserializeAnswerList(json: String): List<Answer> = JSONArray(json).let { array ->
                (0 until array.length()).map { i ->
                    val item = array.getJSONObject(i)
                    val fieldName = item.getString("fieldName")
                    when (item.getString("type")) {
                        TextAnswer::class.java.simpleName -> TextAnswer(fieldName, item.getString("answer"))
                        NumberAnswer::class.java.simpleName -> NumberAnswer(fieldName, item.getDouble("answer"))
                        SingleChoiceAnswer::class.java.simpleName -> SingleChoiceAnswer(fieldName, item.getString("answer"))
                        MultipleChoiceAnswer::class.java.simpleName -> item.getJSONArray("answer").let { values ->
                            MultipleChoiceAnswer(fieldName, (0 until values.length()).map { values.getString(it) }.toSet())
                        }
                        DropDownAnswer::class.java.simpleName -> DropDownAnswer(fieldName, item.getString("answer"))
                        // Instant.ofEpochMilli reverses the toEpochMilli that serialize writes.
                        DateTimeAnswer::class.java.simpleName -> DateTimeAnswer(fieldName, Instant.ofEpochMilli(item.getLong("answer")))
                        else -> UnknownAnswer(fieldName, item.getString("answer"))
                    }
                }
            }
        }
    }
}
