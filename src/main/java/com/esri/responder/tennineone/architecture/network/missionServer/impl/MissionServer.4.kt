package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.network.missionServer.MissionServerMediator
import com.esri.responder.tennineone.common.util.logErrorAndToast
import okhttp3.WebSocketListener

class MissionServer(
        private val db: ResponderDatabaseMediator

) : WebSocketListener(), MissionServerMediator {
    /**
     * Returns a copy marked sent only when both errors are null; every failure throws. The
     * returned task is not written to the database here.
     */
    override suspend fun sendTask(task: Task): Task {
        val aggServerMessageResult = sendTaskWithAttachments(task)

        // The combined-failure branch must come first; otherwise the dataError branch would catch
        // it and the attachment error would go unreported.
        return when {

            // Update and attachments-upload failed
            aggServerMessageResult.dataError != null && aggServerMessageResult.attachmentError != null -> {
                val e = Exception("[Task] Both update & attachments upload failed...")
                logErrorAndToast(e, "Message System", e.message.toString())
                throw e
            }

            // Update failed
            aggServerMessageResult.dataError != null -> {
                // Only a non-empty upload list counts. Even then the stored copy is marked sent
                // but dataError is still thrown below.
                if (aggServerMessageResult.uploadedAttachments != null &&
                        aggServerMessageResult.uploadedAttachments.isNullOrEmpty().not()) {

                    // Keep the task locally, since its attachments were uploaded
                    db.taskDao.insertOrReplace(aggServerMessageResult.result.copy(isSent = true))

                    logErrorAndToast(aggServerMessageResult.dataError!!, "Message System",
                           "[Task] Attachments uploaded, but update failed...")

                } else {
                    logErrorAndToast(aggServerMessageResult.dataError!!, "Message System", "[Task] Update failed...")
                }

                throw aggServerMessageResult.dataError!!
            }

            // Attachments-upload failed
            aggServerMessageResult.attachmentError != null -> {
                logErrorAndToast(aggServerMessageResult.attachmentError!!, "Message System", "[Task] Update succeeded but attachments upload failed...")
                throw aggServerMessageResult.attachmentError!!
            }

            else -> aggServerMessageResult.result.copy(isSent = true)
        }
    }

}
