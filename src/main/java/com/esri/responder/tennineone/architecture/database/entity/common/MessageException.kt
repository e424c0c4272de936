package com.esri.responder.tennineone.architecture.database.entity.common

import com.esri.responder.tennineone.architecture.database.entity.mission.Message

/** A failure to send a message or its attachments; [result] is the message as far as it got. */
sealed class MessageException(val result: Message?, message: String) : Exception(message) {
    class MessageAndAttachmentUpdateException(result: Message?, message: String) : MessageException(result, message)
    class MessageUpdateException(result: Message?, message: String) : MessageException(result, message)
    class AttachmentUploadException(result: Message?, message: String) : MessageException(result, message)
}
