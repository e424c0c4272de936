/*
 * Collects mission messages from the aggregate server, forwards each one through sendResult, then
 * turns suitable ones into an entry in the service's grouped notification. Two filters run after
 * forwarding: messages from hidden conversations and messages with no text, sketch or attachments
 * reach listeners but raise no notification. For the rest, attachments are synced, then a bitmap,
 * summary text, small icon and sender name are chosen and passed to addSubNotificationToGroup.
 * Collection suspends until the flow ends, so observe needs its own coroutine.
 */
package com.esri.responder.tennineone.architecture.network.backgroundService

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.common.util.getGeomessageTypeDrawable
import com.esri.responder.tennineone.common.util.syncAttachments
import kotlinx.coroutines.flow.collect

internal class MissionMessagesObserver(private val service: ResponderService) {
    suspend fun observe() {
        service.aggregateServer.missionMessages.collect { value ->
            service.setNotificationIconAsTransceiving()
            // Sent before any filtering, so listeners get every message, including ones that are
            // never shown as a notification.
            service.sendResult(
                ResponderService.AggregateServerResult.MESSAGE_UPDATE,
                ResponderService.PayloadType.MISSION_MESSAGE,
                value
            )

            // return@collect skips only this message, and collection goes on with the next one.
            if (value.chatConversationKey in service.notificationState.conversationKeyHideFilters) {
                return@collect
            }

            // Messages without text, sketch or attachments get no notification.
            if (value.chatText.isNullOrBlank() &&
                value.geomessageSketchJson.isNullOrBlank() &&
                value.attachments.isNullOrEmpty()
            ) {
                return@collect
            }

            // Add the notification bubble of the incoming message.
            val message = value.syncAttachments()
            val hasAttachments = !message.attachments.isNullOrEmpty()

            // A chat gets the generic attachment image only when it has attachments. A geomessage
            // gets a drawable built from its type and colour, or null when it has no type.
            val bmp = when (message.messageType) {
                Message.MessageType.CHAT -> {
                    if (hasAttachments) {
                        AppCompatResources.getDrawable(service, R.drawable.ic_attachment_image)?.toBitmap()
                    } else {
                        null
                    }
                }

                Message.MessageType.GEOMESSAGE -> {
                    message.geomessageType?.let {
                        service.getGeomessageTypeDrawable(it, message.geomessageColor)?.toBitmap()
                    }
                }
            }

            // The first matching branch wins, so chat text beats the sketch and photo labels. For
            // example, a chat with blank text and 3 attachments gets sent_number_of_photos with
            // "3".
            val text: String = when {
                !message.chatText.isNullOrBlank() -> message.chatText
                message.messageType == Message.MessageType.GEOMESSAGE -> service.getString(R.string.sent_a_sketch)
                hasAttachments && message.attachments.size == 1 -> service.getString(R.string.sent_one_photo)
                hasAttachments && message.attachments.size > 1 -> service.getString(R.string.sent_number_of_photos, message.attachments.size.toString())
                else -> service.getString(R.string.sent_a_message)
            }

            val icon = when (message.messageType) {
                Message.MessageType.GEOMESSAGE -> R.drawable.ic_geomessage_create
                Message.MessageType.CHAT -> R.drawable.ic_chat
            }

            // Uses the raw user name when no member row exists or the row's full name is null.
            val sender = service.db.memberDao.getById(message.senderUserName)
                ?.fullName ?: message.senderUserName

            service.addSubNotificationToGroup(icon, sender, text, bmp)
        }
    }
}
