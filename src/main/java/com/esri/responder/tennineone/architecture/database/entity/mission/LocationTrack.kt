package com.esri.responder.tennineone.architecture.database.entity.mission

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.esri.responder.tennineone.architecture.database.entity.common.enums.MemberType
import java.time.Instant

/**
 * One position report of a member. [isIntegrated] marks tracks read from the server;
 * [isStoredOnServer] is false until the track has been sent.
 */
@Entity(tableName = "location_track_table")
data class LocationTrack(
    @PrimaryKey val id: String,
    val missionId: String,
    val memberUsername: String,
    val memberType: MemberType,
    val timestamp: Instant,
    val expiration: Instant,
    val location: Location,
    val speed: Double?,
    val course: Double?,
    val horizontalAccuracy: Double?,
    val verticalAccuracy: Double?,
    val batteryPercentage: Int,
    val isIntegrated: Boolean = false,
    val isStoredOnServer: Boolean = false
)
