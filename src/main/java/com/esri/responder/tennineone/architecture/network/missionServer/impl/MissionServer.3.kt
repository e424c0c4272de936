package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.database.entity.common.MessageException
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.network.missionServer.MissionServerMediator
import com.esri.responder.tennineone.common.util.logError
import com.esri.responder.tennineone.common.util.logErrorAndToast
import okhttp3.WebSocketListener

@Suppress("TooManyFunctions")
internal class MissionServer : MissionServerMediator, WebSocketListener() {

    // Sends the message with its attachments and turns any recorded failure into a thrown error.
    override suspend fun sendMessage(message: Message): Message {
        // Failures come back as fields on the result, not as exceptions, so each one is checked
        // and thrown here.
        val result = sendMessageWithAttachments(message)

        // This combined check must run before the single-error checks below, or a result with both
        // errors would be thrown as a plain MessageUpdateException.
        if (result.dataError != null && result.attachmentError != null) {
            // Data and attachment updates both failed...

            val exception = MessageException.MessageAndAttachmentUpdateException(
                    result.result,
                    "[Chat] Both update & attachments upload failed..."
            )

            logError(exception)

            throw exception
        }

        // A data error alone counts as failure even when attachments were uploaded. Only the
        // message text tells the two cases apart.
        if (result.dataError != null) {
            // Ouch, our data update failed...

            val messageText = if (result.uploadedAttachments.isNullOrEmpty()) {
                // No attachments uploaded...

                "[Chat] Update failed..."
            } else {
                // Uh oh. We uploaded the attachments but the message update failed...

                "[Chat] Attachments uploaded, but update failed..."
            }

            val exception = MessageException.MessageUpdateException(result.result, messageText)

            // Log and throw.

            logError(exception)

            throw exception
        }

        // Only this path shows a toast as well as logging. The other failures are logged and
        // thrown without one.
        if (result.attachmentError != null) {
            // The update succeeded, but the attachments upload failed...

            val exception = MessageException.AttachmentUploadException(
                    result.result,
                    "[Chat] Update succeeded but attachments upload failed..."
            )

            // Log, toast and throw.

            logErrorAndToast(
                    exception,
                    "Message System",
                    "[Chat] Update succeeded but attachments upload failed..."
            )

            throw exception
        }

        // If we make it here, we were successful!
        // Return a copy with the two trailing flags set.

        return result.result!!.copy(isSent = true, isSynced = true)
    }
}
