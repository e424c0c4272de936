package com.esri.responder.tennineone.architecture.database.entity.common

/**
 * members is mutable and part of equals/hashCode, so mutating it changes both.
 */
data class TeamInfo(
    val id: String,
    val title: String,
    val members: MutableSet<String>
)
