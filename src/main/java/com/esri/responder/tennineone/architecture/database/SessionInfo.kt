package com.esri.responder.tennineone.architecture.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.esri.responder.tennineone.architecture.database.entity.common.PortalSelfInfo
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Holds information about the user.
 * @param currentUserName The username.
 * @param currentUser The member.
 * @param currentPortalUrl The portal URL.
 * @param currentCredentialJson The credential JSON.
 * @param currentPortalSelfInfo The portal self info.
 * @param currentMissionId The mission used.
 * @param currentMapId The map used.
 * @param currentOfflineMapAreaId The offline map used.
 * @param missionLoginSet The set of mission IDs and the time the user last logged into each one.
 * */
@Entity(tableName = "session_info_table")
data class SessionInfo(
    @PrimaryKey val currentUserName: String,
    val currentUser: Member,
    val currentPortalUrl: String,
    val currentCredentialJson: String,
    val currentPortalSelfInfo: PortalSelfInfo,
    val currentMissionId: String? = null,
    val currentMapId: String? = null,
    val currentOfflineMapAreaId: String? = null,
    val missionLoginSet: Set<MissionLogin> = emptySet(),
) {
    /** Returns a copy of the session info with the selected mission and map/offline map.
     * @param newMission The selected mission.
     */
    fun reduce(newMission: Mission): SessionInfo {
        // Re-selecting the current mission keeps the existing choice, so at most one of map and
        // offline area stays set.
        return if (currentMissionId == newMission.id) {
            // A chosen map wins and clears any offline area; with neither chosen, the mission's
            // map is used. For example, map null with offline area "a" keeps "a" and leaves the
            // map null.
            copy(currentMapId = currentMapId ?: if (currentOfflineMapAreaId != null) null else newMission.mapId,
                currentOfflineMapAreaId = if (currentMapId == null) currentOfflineMapAreaId else null)
        } else {
            // Switching missions always starts on the new mission's map and drops any offline
            // area.
            copy(currentMissionId = newMission.id,
                currentMapId = newMission.mapId,
                currentOfflineMapAreaId = null)
        }
    }

    /** Returns a copy of the session info with no selected mission and map/offline map. */
    fun reduceNoCurrentItem() = copy(currentMissionId = null,
        currentMapId = null,
        currentOfflineMapAreaId = null)

    /** Updates a [MissionLogin] for a mission to have a new last login time. */
    fun reduceLastLoginTime(missionId: String, time: Instant) =
        copy(missionLoginSet = missionLoginSet.toMutableSet().apply {
            // Equality includes lastLoginTime, so adding alone could leave two entries for one
            // mission; removing first keeps one per missionId.
            removeIf { it.missionId == missionId }
            // A null time is kept as an entry, unlike reduceClearLastLoginTime, which drops it.
            add(MissionLogin(missionId = missionId, lastLoginTime = time))
        })

    /** Removes the mission login entry with the [missionId]. */
    fun reduceClearLastLoginTime(missionId: String) =
        copy(missionLoginSet = missionLoginSet.toMutableSet()
            .apply { removeIf { it.missionId == missionId } })

    /** Gets the time the user last logged into this mission.
     * @param missionId The mission ID.
     * @returns The time the user last logged into this mission.
     * */
    fun lastLoginTime(missionId: String) =
        missionLoginSet.firstOrNull { it.missionId == missionId }?.lastLoginTime

    /** Holds the mission ID and the last login time for the mission.
     * @param missionId The mission ID.
     * @param lastLoginTime The last login time for the mission.
     * */
    data class MissionLogin(val missionId: String, val lastLoginTime: Instant?) {
        /**
         * Each set element is stored as a JSON object string inside the array, which is why
         * deserializeMissionLoginSet reads elements with getString.
         */
        companion object {
            /** Creates a JSON representation of this mission login set.
             * @returns The JSON string.
             * */
            fun Set<MissionLogin>.serializeSet(): String =
                JSONArray().apply { this@serializeSet.forEach { put(it.serialize()) } }.toString()

            /** Creates a mission login set from this JSON string.
             * @returns The mission login set.
             * */
            fun String.deserializeMissionLoginSet(): Set<MissionLogin> =
                JSONArray(this).let { array ->
                    mutableSetOf<MissionLogin>().apply {
                        (0 until array.length()).forEach { i ->
                            add(array.getString(i).deserialize())
                        }
                    }
                }

            /** Creates a JSON representation of this mission login.
             * @returns The JSON string.
             * */
            fun MissionLogin.serialize(): String =
                JSONObject().apply {
                    // deserialize requires this key and throws when it is missing or not a string.
                    put("missionId", this@serialize.missionId)
                    // A null time is left out entirely and reads back as null.
                    this@serialize.lastLoginTime?.let { put("lastLoginTime", it.toEpochMilli()) }
                }.toString()

            /** Creates a mission login from this JSON string. */
            @Throws(JSONException::class)
            fun String.deserialize(): MissionLogin = JSONObject(this).let { json ->
                MissionLogin(missionId = json.get("missionId") as String,
                    lastLoginTime = (json.opt("lastLoginTime") as? Long)?.let { Instant.ofEpochMilli(it) })
            }
        }
    }
}
