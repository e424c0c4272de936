package com.esri.responder.tennineone.architecture.database.entity.mission

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant

/** A preplanned area of a mission's map that can be taken offline. */
@Entity(tableName = "offline_map_area_table")
data class OfflineMapArea(
    @PrimaryKey val id: String,
    val missionId: String,
    val mapPortalItemId: String,
    val title: String,
    val snippet: String?,
    val description: String?,
    val createdDate: Instant,
    val modifiedDate: Instant,
    val fileSizeBytes: Long
)
