package com.esri.responder.tennineone.architecture.database.entity.mission

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A portal user taking part in a mission, keyed by user name. */
@Entity(tableName = "member_table")
data class Member(
    @PrimaryKey val userName: String,
    val firstName: String,
    val lastName: String,
    val fullName: String
)
