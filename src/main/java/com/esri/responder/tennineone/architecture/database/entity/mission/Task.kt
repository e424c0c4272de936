package com.esri.responder.tennineone.architecture.database.entity.mission

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import java.time.Instant

/**
 * A task at a [location], assigned to a member; [reportFormId]/[reportId] link the report it asks
 * for. [isStoredOnServer] is false until the task has been sent.
 */
@Entity(tableName = "task_table")
data class Task(
    @PrimaryKey val id: String,
    val missionId: String,
    val assigneeUserName: String?,
    val reportFormId: String?,
    val reportId: String?,
    val description: String,
    val notes: String?,
    val status: Status,
    val priority: Priority,
    val title: String?,
    val dueDate: Instant?,
    val staleTime: Instant,
    val creatorUsername: String,
    val createdDate: Instant,
    val lastEditedUserName: String?,
    val lastEditedDate: Instant,
    val location: Location,
    val attachments: Set<String>,
    val isStoredOnServer: Boolean = false
) {
    /** [tag] names the status in symbol names and thumbnail files. */
    enum class Status(val tag: String) {
        ASSIGNED("assigned"),
        PAUSED("paused"),
        IN_PROGRESS("in_progress"),
        COMPLETED("completed"),
        UNSUPPORTED("unsupported")
    }

    enum class Priority { NONE, LOW, MEDIUM, HIGH, CRITICAL, UNSUPPORTED }
}
