package com.esri.responder.tennineone.architecture.database.entity.mission

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.esri.responder.tennineone.architecture.database.entity.common.ColorRGBA
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.esri.responder.tennineone.architecture.database.entity.common.TeamInfo
import com.esri.responder.tennineone.architecture.database.entity.common.enums.MemberType
import java.time.Instant

/**
 * A chat message or a geomessage (a sketch on the map with a title). [chatConversationKey] names
 * the conversation, [attachments] holds attachment ids. The flags tell whether the user has yet to
 * read it and whether it and its attachments are on the server; the defaults describe a message
 * read from the server.
 */
@Entity(tableName = "message_table")
data class Message(
    @PrimaryKey val id: String,
    val missionId: String,
    val messageId: String,
    val senderMemberType: MemberType,
    val messageType: MessageType,
    val senderUserName: String,
    val messageUserNames: Set<String>,
    val messageTeamInfo: Set<TeamInfo>,
    val timeStamp: Instant,
    val chatText: String?,
    val chatConversationKey: String,
    val geomessageTitle: String?,
    val geomessageComments: String?,
    val geomessageSketchJson: String?,
    val geomessageType: GeomessageType?,
    val geomessageColor: ColorRGBA?,
    val staleTime: Instant,
    val creatorUsername: String,
    val createdDate: Instant,
    val lastEditedUserName: String,
    val lastEditedDate: Instant,
    val location: Location?,
    val attachments: Set<String>,
    val isUnread: Boolean = false,
    val isMessageStoredOnServer: Boolean = true,
    val isAttachmentStoredOnServer: Boolean = true
) {
    /** The kind of message, sent as a number ([code]) in the message's MSG_TYPE field. */
    enum class MessageType(val code: Int) {
        CHAT(0),
        GEOMESSAGE(1);

        companion object {
            fun fromCode(code: Int): MessageType = values().first { it.code == code }

            fun toCode(type: MessageType): Int = type.code
        }
    }

    enum class GeomessageType { POINT, LINE, FREE_HAND, POLYGON, CIRCLE, RECTANGLE, UNKNOWN }
}
