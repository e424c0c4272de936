package com.esri.responder.tennineone.architecture.database.entity.common

/**
 * members is part of equals/hashCode.
 */
data class TeamInfo(
    val id: String,
    val title: String,
    val members: Set<String>
)
