/*
 * Describes a mission's report form as a Room row with questions, settings and type, plus nested
 * types whose SerializedName annotations tell Gson which JSON keys to map. The thumbnail helpers
 * derive ReportFormThumbnailInfo values from the form's id, mission id and optional unique-value
 * settings. thumbnailInfoList gives every folder a form can have, and thumbnailInfo picks the one
 * folder a given report belongs in. Question types are parsed from text with fallbacks, and the
 * validation classes define value equality by hand so that sets of them compare by content.
 */
package com.esri.responder.tennineone.architecture.database.entity.mission

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.esri.responder.tennineone.architecture.database.entity.common.SensorIntegration
import com.esri.responder.tennineone.architecture.database.entity.common.enums.FileType
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.google.gson.annotations.SerializedName

@Entity(tableName = "report_form_table")
data class ReportForm (
    @PrimaryKey val id: String,
    val missionId: String,
    val title: String,
    val description: String,
    val questions: List<Question>,
    val settings: Settings,
    val type: Type,
    val submitButtonText: String,
    val supportsAttachments: Boolean,
    // Cases where we tag each Report in the thumbnail folder hierarchy as either that of the form at the root level, or those of an answer of the form at the second level
    val uniqueValueQuestionFieldName: String? = null,
    val uniqueValueQuestionFieldValues: Set<String>? = null
) {
    /**
     * Puts the root-level entry first, then adds one entry per unique value, each carrying this
     * form's id and missionId. For values {"Fire", "Flood"} the result is [default, Fire, Flood].
     * A null or empty set leaves only the default entry.
     */
    fun thumbnailInfoList(): List<ResponderFileTransferMediator.ReportFormThumbnailInfo> {
        val list = mutableListOf(defaultThumbnailInfo())
        uniqueValueQuestionFieldValues?.let { values ->
            list.addAll(values.map { ResponderFileTransferMediator.ReportFormThumbnailInfo(id, it, missionId) })
        }
        return list
    }

    // Picks the thumbnail folder from the report's answer to the unique value question, if it is one of the known values
    fun thumbnailInfo(report: Report): ResponderFileTransferMediator.ReportFormThumbnailInfo {
        // Stays null unless every check below passes, so the result falls back to the root-level
        // folder with no unique value.
        var uniqueValue: String? = null
        // Both unique-value fields must be set and the report must belong to this form, otherwise
        // its answers are never inspected.
        if (report.reportFormId == id && uniqueValueQuestionFieldName != null && uniqueValueQuestionFieldValues != null) {
            // Only the first answer whose field name matches is considered. If no answer matches,
            // the when below yields null.
            val answer = report.answers.firstOrNull { it.fieldName() == uniqueValueQuestionFieldName }
            uniqueValue = when {
                // Only drop-down and single-choice answers can select a folder, and only with a
                // listed value. With values {"Fire", "Flood"}, the answer "Fire" gives the Fire
                // folder, while "Smoke" or any other answer type gives null.
                answer is Report.Answer.DropDownAnswer && uniqueValueQuestionFieldValues.contains(answer.answer) -> answer.answer
                answer is Report.Answer.SingleChoiceAnswer && uniqueValueQuestionFieldValues.contains(answer.answer) -> answer.answer
                else -> null
            }
        }
        // Builds the result from the report's own form and mission ids rather than this form's;
        // the check above makes the form ids equal whenever a unique value was found.
        return ResponderFileTransferMediator.ReportFormThumbnailInfo(report.reportFormId, uniqueValue, report.missionId)
    }

    /**
     * Leaves the unique value at the constructor's default, so this matches the root-level entry
     * that thumbnailInfoList always puts first.
     */
    fun defaultThumbnailInfo(): ResponderFileTransferMediator.ReportFormThumbnailInfo {
        return ResponderFileTransferMediator.ReportFormThumbnailInfo(id, missionId = missionId)
    }

    enum class Type {
        /**
         * Gson reads and writes these as "user" and "sensor" rather than the enum names.
         */
        @SerializedName("user")
        MISSION,
        @SerializedName("sensor")
        SENSOR;

        companion object {
            /**
             * Applies the same string mapping for plain strings. Matching is exact, so "User" or
             * "MISSION" throws IllegalArgumentException.
             */
            fun fromString(string: String): Type = when (string) {
                "user" -> MISSION
                "sensor" -> SENSOR
                else -> throw IllegalArgumentException("No ReportForm type available for type string: $string")
            }
        }
    }

    /**
     * completeContent and errorContent share the Message type. sensorInfo is nullable, so code
     * reading it must handle its absence.
     */
    data class Settings (
        val completeContent: Message,
        val errorContent: Message,
        val sensorInfo: SensorInfo?
    )

    /**
     * The alternate name lets Gson fill message from either "completeMessage" or "errorMessage",
     * so one class parses both contents; on writing Gson uses "completeMessage".
     */
    data class Message (
        @SerializedName(value = "completeMessage", alternate = ["errorMessage"])
        val message: String,
        val instructions: String
    )

    data class SensorInfo (
        val sensorId: String,
        val triggers: List<SensorIntegration.Trigger>
    )

    data class Question(
        val id: String,
        val position: Int,
        val name: String,
        val fieldName: String,
        val type: Type,
        val label: String,
        val description: String,
        val isRequired: Boolean,
        val validations: Set<Validation>,
        val choices: Set<Choice>?,
        val defaultValue: String?
    ) {
        // Sensor questions are identified by their id
        val sensorQuestionType: SensorQuestionType
            get() = when (id) {
                "date" -> SensorQuestionType.DATE_NOW
                "device_id" -> SensorQuestionType.DEVICE_ID
                "default_message" -> SensorQuestionType.MESSAGE
                "user_fullname" -> SensorQuestionType.USER_FULLNAME
                "location" -> SensorQuestionType.LOCATION_XY
                else -> throw IllegalArgumentException("No SensorQuestionType available for type: $id")
            }

        /**
         * Each constant carries the text it is parsed from.
         */
        enum class Type(val esriQuestionTypeText: String) {
            SINGLE_LINE_TEXT("esriQuestionTypeText"),
            MULTI_LINE_TEXT("esriQuestionTypeTextArea"),
            NUMBER("esriQuestionTypeNumber"),
            SINGLE_CHOICE("esriQuestionTypeSingleChoice"),
            MULTIPLE_CHOICE("esriQuestionTypeMultiChoice"),
            DROP_DOWN("esriQuestionTypeDropdown"),
            DATE_TIME("esriQuestionTypeDateTime"),
            UNKNOWN("");

            companion object {
                /**
                 * Tries the text first, then the enum name, then gives UNKNOWN. For example
                 * "esriQuestionTypeDropdown" gives DROP_DOWN, "NUMBER" gives NUMBER, and "foo"
                 * gives UNKNOWN.
                 */
                fun fromEsriQuestionTypeText(esriQuestionTypeText: String): ReportForm.Question.Type {
                    val matchTextProperty: (String) -> ReportForm.Question.Type? = { text ->
                        ReportForm.Question.Type.values().firstOrNull { it.esriQuestionTypeText == text }
                    }

                    // Falls back to matching the enum name when no esri type text matches
                    return matchTextProperty(esriQuestionTypeText)
                        ?: ReportForm.Question.Type.values().firstOrNull { it.name == esriQuestionTypeText }
                        ?: UNKNOWN
                }
            }
        }

        /**
         * These are the values the sensorQuestionType getter returns for the five recognised
         * question ids.
         */
        enum class SensorQuestionType {
            MESSAGE,
            DEVICE_ID,
            LOCATION_XY,
            USER_FULLNAME,
            DATE_NOW,
        }

        data class Choice (
            val label: String,
            val position: Int,
            val value: String
        ) {
            /**
             * Two choices are equal when label, position and value all match, so a Set<Choice>
             * drops exact duplicates but keeps choices that differ only in position.
             */
            override fun equals(other: Any?): Boolean {
                return if (other is Choice) {
                    label == other.label && position == other.position && value == other.value
                } else {
                    this === other
                }
            }

            /**
             * Uses the same three fields as equals, so equal choices hash alike, as HashSet needs.
             */
            override fun hashCode(): Int {
                var result = label.hashCode()
                result = 31 * result + position.hashCode()
                result = 31 * result + value.hashCode()
                return result
            }

            override fun toString(): String {
                return "Choice(label=$label, position=$position, value=$value)"
            }
        }

        /**
         * Validations are grouped by question kind. Each leaf class defines value equality, so a
         * Question's Set<Validation> and the Question data class's own equality compare
         * validations by content.
         */
        sealed class Validation {
            sealed class TextValidation : Validation() {
                class ValueRange (
                    val isEnabled: Boolean,
                    val max: Int
                ) : TextValidation() {
                    /**
                     * Inside this class ValueRange names itself, so a NumberValidation.ValueRange
                     * or DateTimeValidation.ValueRange never equals it. Any other object falls
                     * back to identity via super.equals.
                     */
                    override fun equals(other: Any?): Boolean {
                        return if (other is ValueRange) {
                            isEnabled == other.isEnabled && max == other.max
                        } else {
                            super.equals(other)
                        }
                    }

                    /**
                     * Kotlin's true.hashCode() is 1231, so isEnabled = true with max = 100 gives
                     * 31 * 1231 + 100 = 38261.
                     */
                    override fun hashCode(): Int {
                        var result = isEnabled.hashCode()
                        result = 31 * result + max
                        return result
                    }
                }
            }

            sealed class ImageValidation : Validation() {
                class InputCount(
                    val isEnabled: Boolean,
                    val min: Int,
                    val max: Int
                ) : ImageValidation() {
                    /**
                     * Compares only with other ImageValidation.InputCount instances; the
                     * MultipleChoiceValidation class of the same name is a different type.
                     */
                    override fun equals(other: Any?): Boolean {
                        return if (other is InputCount) {
                            isEnabled == other.isEnabled && min == other.min && max == other.max
                        } else {
                            super.equals(other)
                        }
                    }

                    override fun hashCode(): Int {
                        var result = isEnabled.hashCode()
                        result = 31 * result + min
                        result = 31 * result + max
                        return result
                    }
                }
                class AllowableFileType(
                    val types: Set<FileType>
                ) : ImageValidation() {
                    override fun equals(other: Any?): Boolean {
                        return if (other is AllowableFileType) {
                            // Checking containment both ways makes this plain set equality, so it
                            // holds whatever Set implementation each side uses.
                            types.containsAll(other.types) && other.types.containsAll(types)
                        } else {
                            super.equals(other)
                        }
                    }

                    /**
                     * Set.hashCode depends only on the elements, which keeps it consistent with
                     * the order-free equality above.
                     */
                    override fun hashCode(): Int {
                        return types.hashCode()
                    }
                }
            }
            sealed class MultipleChoiceValidation : Validation() {
                class InputCount(
                    val isEnabled: Boolean,
                    val min: Int,
                    val max: Int
                ) : MultipleChoiceValidation() {
                    /**
                     * Matches only MultipleChoiceValidation.InputCount, even when an
                     * ImageValidation.InputCount holds the same three values.
                     */
                    override fun equals(other: Any?): Boolean {
                        return if (other is InputCount) {
                            isEnabled == other.isEnabled && min == other.min && max == other.max
                        } else {
                            super.equals(other)
                        }
                    }

                    override fun hashCode(): Int {
                        var result = isEnabled.hashCode()
                        result = 31 * result + min
                        result = 31 * result + max
                        return result
                    }
                }
            }
            sealed class NumberValidation : Validation() {
                /**
                 * Holds only two flags and no numeric bounds; both flags take part in equality and
                 * hashing.
                 */
                class ValueRange(
                    val isEnabled: Boolean,
                    val isInteger: Boolean
                ) : NumberValidation() {
                    override fun equals(other: Any?): Boolean {
                        return if (other is ValueRange) {
                            isEnabled == other.isEnabled && isInteger == other.isInteger
                        } else {
                            super.equals(other)
                        }
                    }

                    override fun hashCode(): Int {
                        var result = isEnabled.hashCode()
                        result = 31 * result + isInteger.hashCode()
                        return result
                    }
                }
            }
            sealed class DateTimeValidation : Validation() {
                /**
                 * The single flag is the whole of this validation's state, so the enabled flag
                 * alone decides equality.
                 */
                class ValueRange (
                    val isEnabled: Boolean
                ) : DateTimeValidation() {
                    override fun equals(other: Any?): Boolean {
                        return if (other is ValueRange) {
                            isEnabled == other.isEnabled
                        } else {
                            super.equals(other)
                        }
                    }

                    override fun hashCode(): Int {
                        return isEnabled.hashCode()
                    }
                }
            }
        }
    }
}
