/*
 * Describes one mission server message as Gson-deserialized data, using the @Expose and
 * @SerializedName annotations: a layer URL, a feature's attribute map, and properties whose data
 * field holds the event's details. Raw strings for update type, status, change source and report
 * status are matched against known keys, and the first three fall back to UNKNOWN when nothing
 * matches. The top-level missionId reads the event's update type from properties.data and uses it
 * to choose between properties.id and the mission-id attribute on the feature. EventDiff carries
 * no Gson annotations, so it is built in code rather than read from the payload.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload

import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.InfoAttribute
import com.esri.responder.tennineone.architecture.network.arcgis.getExpectedValue
import com.esri.responder.tennineone.architecture.network.arcgis.getOptionalValue
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import org.json.JSONObject

data class MissionUpdate(
        @Expose
        @SerializedName(value = "layerUrl")
        val layerUrl: String,

        @Expose
        @SerializedName(value = "operation")
        private val rawOperation: String,

        @Expose
        @SerializedName(value = "feature")
        val feature: FeatureData,

        @Expose
        @SerializedName(value = "properties")
        val properties: Properties

) {

    /**
     * Each constant's key is the exact raw string that maps to it.
     */
    enum class ChangeSource(val key: String) {
        PORTAL_ITEM("item"),
        PORTAL_GROUP("group"),
        UNKNOWN("");

        companion object {
            /**
             * Linear, case-sensitive search over all constants; any string not listed, for example
             * "Item", yields UNKNOWN rather than null or an exception.
             */
            fun fromKey(key: String): ChangeSource {
                return values().find { it.key == key } ?: UNKNOWN
            }
        }
    }

    /**
     * The set of constants here must stay in step with the when expression in missionId, which
     * names every one of them.
     */
    enum class UpdateType(val key: String) {
        UPDATE_MISSION("updateMission"),
        DELETE_MISSION("deleteMission"),
        UPDATE_MEMBERS("updateMembers"),
        ADD_TEAM("addTeam"),
        REMOVE_TEAM("removeTeam"),
        UPDATE_TEAM("updateTeam"),
        UPDATE_TEAM_MEMBERS("updateTeamMembers"),
        UPDATE_MATERIALS("updateMaterials"),
        UPDATE_MAP("updateMap"),
        UPDATE_FEATURE("updateFeature"),
        ADD_REPORT("addReport"),
        UPDATE_REPORTS("updateReports"),
        PROMOTE_MEMBER("promoteMember"),
        DEMOTE_MEMBER("demoteMember"),

        UNKNOWN("");

        companion object {
            /**
             * Same exact-match lookup as the other enums: "updateTeam" gives UPDATE_TEAM,
             * "UpdateTeam" gives UNKNOWN.
             */
            fun fromKey(key: String): UpdateType {
                return values().find { it.key == key } ?: UNKNOWN
            }
        }
    }

    enum class Status(val key: String) {
        DRAFT("StatusDraft"),
        ACTIVE("StatusActive"),
        COMPLETE("StatusComplete"),
        UNKNOWN("");

        companion object {
            /**
             * For example "StatusActive" maps to ACTIVE; any unlisted string maps to UNKNOWN.
             */
            fun fromKey(key: String): Status {
                return values().find { it.key == key } ?: UNKNOWN
            }
        }
    }

    data class FeatureData(
        @Expose
        @SerializedName(value = "attributes")
        val attributes: Map<String, Any>
    ) {

        /**
         * The attribute value is cast to String, so a non-string value under that key throws
         * ClassCastException.
         */
        val portalId: String
            get() {
                return (attributes.getExpectedValue<Any>(InfoAttribute.PORTAL_OBJECT_GLOBAL_ID) as String).toString()
            }

        val changeSource: ChangeSource?
            get() {
                // Returns null when the attribute is absent, and UNKNOWN when it is present but
                // unrecognized. Callers can therefore tell the two cases apart. A non-string value
                // fails the cast.
                val changeSource = attributes.getOptionalValue<Any>(InfoAttribute.CHANGE_SOURCE) as String? ?: return null
                return ChangeSource.fromKey(changeSource)
            }

        val missionId: String
            get() {
                // For every update type except UPDATE_MISSION, DELETE_MISSION and UPDATE_MAP, the
                // outer missionId returns this value.
                return attributes.getExpectedValue<Any>(InfoAttribute.MISSION_ID) as String
            }
    }

    data class Properties(
        @Expose
        @SerializedName(value = "id")
        val id: String,

        @Expose
        @SerializedName(value = "source")
        val rawSource: String?,

        @Expose
        @SerializedName(value = "operation")
        val rawOperation: String?,

        @Expose
        @SerializedName(value = "data")
        val data: EventData
    ) {
        /**
         * A missing operation is passed to Operation.fromKey as an empty string instead of null.
         */
        val operation: Operation
            get() = Operation.fromKey(rawOperation ?: "")
    }

    data class FeatureEventProperties (
            @Expose
            @SerializedName(value = "msg_stale")
            var staleTime: Long
    )

    /**
     * Every field is nullable and defaults to null, so a payload that omits a key leaves that
     * field null. Readers must null-check whichever fields a given update type is expected to
     * fill.
     */
    data class EventData (
            @Expose
            @SerializedName("missionProperties")
            var missionProperties: MissionProperties? = null,

            @Expose
            @SerializedName("updateType")
            private var rawUpdateType: String? = null,

            @Expose
            @SerializedName("removedUsers")
            var removedMembers: List<EventMember>? = null,

            @Expose
            @SerializedName("addedUsers")
            var addedMembers: List<EventMember>? = null,

            @Expose
            @SerializedName("addedGroups")
            var addedTeams: List<EventTeam>? = null,

            @Expose
            @SerializedName("removedGroups")
            var removedTeams: List<EventTeam>? = null,

            @Expose
            @SerializedName("removedIds")
            var removedIds: List<String>? = null,

            @Expose
            @SerializedName("addedMaterial")
            var addedMaterial: EventAdditionalMaterial? = null,

            @Expose
            @SerializedName("removedMaterials")
            var removedMaterials: List<EventAdditionalMaterial>? = null,

            @Expose
            @SerializedName("teamProperties")
            var teamProperties: EventTeam? = null,

            @Expose
            @SerializedName("featureProperties")
            var featureProperties: FeatureEventProperties? = null,

            @Expose
            @SerializedName("formData")
            var rawFormData: LinkedTreeMap<String, Any>? = null,

            @Expose
            @SerializedName("reports")
            var updatedReports: List<EventReport>? = null
    ) {

        // A missing updateType becomes UNKNOWN, the same result as an unrecognized one. As a
        // result, missionId then reads the feature attribute.
        val updateType: UpdateType
            get() = rawUpdateType?.let { UpdateType.fromKey(it) } ?: UpdateType.UNKNOWN

        // Converts Gson's LinkedTreeMap into an org.json JSONObject and serializes it to a JSON
        // string. The result is null when formData is absent.
        val reportFormJson: String?
            get() = rawFormData?.let { JSONObject(it as Map<*,*>).toString() }

    }

    data class MissionProperties (
            @Expose
            @SerializedName("status")
            private val rawStatus: String?,

            @Expose
            @SerializedName("title")
            val title: String?,

            @Expose
            @SerializedName("snippet")
            val summary: String?,

            @Expose
            @SerializedName("description")
            val description: String?
    ) {
        /**
         * Null when the status key is missing; a present but unrecognized value gives UNKNOWN.
         */
        val status: Status?
            get() = rawStatus?.let { Status.fromKey(it)}
    }

    data class EventMember (
            @Expose
            @SerializedName("fullName")
            var fullName: String,

            @Expose
            @SerializedName("memberType")
            var memberType: String,

            @Expose
            @SerializedName("username")
            var username: String
    )

    data class EventTeam (
            @Expose
            @SerializedName("id")
            var id: String,

            @Expose
            @SerializedName("title")
            var title: String,

            @Expose
            @SerializedName("members")
            var members: List<EventMember>?
    )

    data class EventAdditionalMaterial (
            @Expose
            @SerializedName("id")
            var id: String,

            @Expose
            @SerializedName("title")
            var title: String,

            @Expose
            @SerializedName("name")
            var name: String,

            @Expose
            @SerializedName("created")
            var created: Long,

            @Expose
            @SerializedName("modified")
            var modified: Long
    )

    data class EventReport (
        @Expose
        @SerializedName("id")
        var id: String,

        @Expose
        @SerializedName("status")
        var status: String
    ) {
        /**
         * Exact, case-sensitive comparison: "active" is true, while "Active" or "ACTIVE" is false.
         */
        val isActive: Boolean
          get() = status == "active"
    }

    /**
     * Groups the event data with the identifiers and already-resolved enums, so consumers need not
     * re-read the raw message.
     */
    data class EventDiff (
            val data: EventData,
            val missionGroupId: String,
            val portalObjectId: String,
            val operation: Operation,
            val changeSource: ChangeSource,
            val updateType: UpdateType
    )

    val eventChanges: EventData
        get() = properties.data

    /**
     * Where the mission id lives depends on the update type: mission-level events carry it in
     * properties.id, and the others carry it in the feature attributes.
     */
    val missionId: String
        get() {
            val eventUpdateType = properties.data.updateType
            // The when expression lists every UpdateType constant, including UNKNOWN, and has no
            // else branch. Adding a constant to UpdateType without adding it here stops
            // compilation. For example, "deleteMission" returns properties.id, while "addTeam" or
            // an unrecognized string (UNKNOWN) returns feature.missionId.
            return when(eventUpdateType) {
                MissionUpdate.UpdateType.UPDATE_MISSION, MissionUpdate.UpdateType.DELETE_MISSION, MissionUpdate.UpdateType.UPDATE_MAP
                -> properties.id
                // This branch also holds UNKNOWN, so a missing or unrecognized update type relies
                // on the feature carrying a mission-id attribute.
                MissionUpdate.UpdateType.UPDATE_MEMBERS,
                MissionUpdate.UpdateType.ADD_TEAM,
                MissionUpdate.UpdateType.REMOVE_TEAM,
                MissionUpdate.UpdateType.UPDATE_TEAM,
                MissionUpdate.UpdateType.UPDATE_TEAM_MEMBERS,
                MissionUpdate.UpdateType.UPDATE_MATERIALS,
                MissionUpdate.UpdateType.UPDATE_FEATURE,
                MissionUpdate.UpdateType.ADD_REPORT,
                MissionUpdate.UpdateType.UPDATE_REPORTS,
                MissionUpdate.UpdateType.PROMOTE_MEMBER,
                MissionUpdate.UpdateType.DEMOTE_MEMBER,
                MissionUpdate.UpdateType.UNKNOWN
                ->
                this.feature.missionId
            }
        }
}
