package com.esri.responder.tennineone.architecture.database.entity.mission

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import java.time.Instant

/** A report sent by a smart sensor, kept apart from the mission's reports until [staleTime]. */
@Entity(tableName = "report_sensor_table")
data class ReportSensor(
    @PrimaryKey val id: String,
    val missionId: String,
    val reportFormId: String,
    val linkedTaskId: String?,
    val answers: List<Report.Answer>,
    val staleTime: Instant,
    val creatorUsername: String,
    val createdDate: Instant,
    val lastEditedUserName: String,
    val lastEditedDate: Instant,
    val location: Location,
    val attachments: Set<String>,
    val isStoredOnServer: Boolean = false
)
