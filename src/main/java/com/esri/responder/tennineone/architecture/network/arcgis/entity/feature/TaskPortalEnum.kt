/*
 * Converts the tasks layer's integer codes to Task.Status and Task.Priority and back, with each
 * pair of functions using the same table so a mapped value survives a round trip.
 */
package com.esri.responder.tennineone.architecture.network.arcgis.entity.feature

import com.esri.responder.tennineone.architecture.database.entity.mission.Task

// Integer codes of the task status and priority fields of the tasks layer.

fun Int.portalEnumToTaskStatus(): Task.Status = when (this) {
    // Status codes start at 1, so 0 and any unknown code, such as 5, become UNSUPPORTED.
    1 -> Task.Status.ASSIGNED
    2 -> Task.Status.IN_PROGRESS
    3 -> Task.Status.PAUSED
    4 -> Task.Status.COMPLETED
    else -> Task.Status.UNSUPPORTED
}

fun Int.portalEnumToTaskPriority(): Task.Priority = when (this) {
    // Unlike status, priority uses 0, for NONE.
    0 -> Task.Priority.NONE
    1 -> Task.Priority.LOW
    2 -> Task.Priority.MEDIUM
    3 -> Task.Priority.HIGH
    4 -> Task.Priority.CRITICAL
    else -> Task.Priority.UNSUPPORTED
}

/**
 * Any status outside the four mapped ones, such as UNSUPPORTED, is written as -1, and the reverse
 * mapping reads -1 back as UNSUPPORTED.
 */
fun Task.Status.toPortalEnum(): Int = when (this) {
    Task.Status.ASSIGNED -> 1
    Task.Status.IN_PROGRESS -> 2
    Task.Status.PAUSED -> 3
    Task.Status.COMPLETED -> 4
    else -> -1
}

fun Task.Priority.toPortalEnum(): Int = when (this) {
    Task.Priority.NONE -> 0
    Task.Priority.LOW -> 1
    Task.Priority.MEDIUM -> 2
    Task.Priority.HIGH -> 3
    Task.Priority.CRITICAL -> 4
    else -> -1
}
