package com.esri.responder.tennineone.architecture.database.entity.mission

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant

/**
 * A mission the user is a member of. [memberNames] and [missionTeams] hold the user names of its
 * members and the ids of its teams, filled in when those are fetched.
 */
@Entity(tableName = "mission_table")
data class Mission(
    @PrimaryKey val id: String,
    val mapId: String?,
    val owner: String,
    val title: String,
    val description: String,
    val summary: String,
    val createdDate: Instant,
    val modifiedDate: Instant,
    val members: Set<String>,
    val managers: Set<String>,
    val missionVersion: Int,
    val memberNames: Set<String> = emptySet(),
    val missionTeams: Set<String> = emptySet()
) {
    /** The key of the mission's cached thumbnail. */
    val missionKey: String
        get() = id

    /** A thumbnail older than this is fetched again. */
    val missionTimestamp: Instant?
        get() = modifiedDate
}
