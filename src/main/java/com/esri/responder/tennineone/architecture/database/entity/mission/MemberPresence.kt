/*
 * Holds one Room row per mission member presence report: role, availability, connection route,
 * time and an optional location track, with every field defaulted.
 */
package com.esri.responder.tennineone.architecture.database.entity.mission

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant
import java.util.UUID

/**
 * A fresh instance gets a new random UUID key and the current time, while copy() keeps both.
 */
@Entity(tableName = "member_presence_table")
data class MemberPresence(
   @PrimaryKey val id: String = UUID.randomUUID().toString(),
   val memberUserName: String="",
   val memberType: MemberType = MemberType.NONE,
   val memberState: MemberState = MemberState.NONE,
   val memberConnectionType: MemberConnectionType = MemberConnectionType.NONE,
   val timeStamp: Instant = Instant.now(),
   val locationTrack: LocationTrack? = null,
   val isStoredOnServer:Boolean = false
   )
{
   /**
    * NONE in this and the next two enums is the constructor default.
    */
   enum class MemberType { RESPONDER, MANAGER, BOTH, NONE }
   enum class MemberState {AVAILABLE, AWAY,NONE}
   enum class MemberConnectionType {SERVER, P2P, DISCONNECTED, NONE}
}
