package com.esri.responder.tennineone.architecture.database.entity.mission

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.esri.responder.tennineone.architecture.database.entity.common.enums.FileType
import java.time.Instant

/** A file shared with a mission's members. */
@Entity(tableName = "material_table")
data class Material(
    @PrimaryKey val id: String,
    val missionId: String,
    val title: String,
    val description: String?,
    val createdDate: Instant,
    val modifiedDate: Instant,
    val type: FileType,
    val fileSizeBytes: Long
)
