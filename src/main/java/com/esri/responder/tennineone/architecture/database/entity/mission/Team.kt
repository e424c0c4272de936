package com.esri.responder.tennineone.architecture.database.entity.mission

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A team of a mission; [members] are user names. */
@Entity(tableName = "team_table")
data class Team(
    @PrimaryKey val id: String,
    val missionId: String,
    val title: String,
    val description: String,
    val members: Set<String>
)
