/*
 * Turns a new message into its server-stored form. When there are local attachments, their file
 * paths are uploaded through the portal's attachment uploader, and the caller's continuation is
 * resumed from inside that upload flow. Otherwise it is resumed at once. The caller waits on cont,
 * so each path through run resumes it either with a flagged copy of message or with the upload
 * error.
 */
package com.esri.responder.tennineone.architecture.network.arcgis.impl

import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.network.arcgis.entity.TransferResult
import com.esri.responder.tennineone.common.util.attachmentSource
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.flow.collect

/* Uploads the local attachments of a new message and resumes with the message pointing at the uploaded ones */
internal class CreateMessageTask(
    private val localAttachments: List<Attachment>,
    private val attachments: Set<String>,
    private val cont: Continuation<Message>,
    private val portalNetworkImpl: PortalNetworkImpl,
    val message: Message
) {

    suspend fun run() {
        // Every local attachment is cast to Attachment.Source.Local to read its file path, so this
        // list must hold only local sources.
        if (localAttachments.isNotEmpty()) {
            //Upload attachment Files
            portalNetworkImpl.fileTransferMediator.attachmentFileUploader.upload(
                message.missionId,
                message.attachmentSource(),
                localAttachments.map { (it.source as Attachment.Source.Local).filePath }.toSet()
            ).collect { event ->
                when (event) {
                    is TransferResult.Result -> {
                        // Placeholder ids are replaced by the ids of the uploaded attachments
                        val attachmentIdSet =
                            attachments.filterNot { it.contains("PlaceHolder_") }
                                .toMutableSet()
                        // Uploaded ids are added in their unsourced form, and the set merges
                        // duplicates; for example, kept {a} plus uploaded {a, b} gives {a, b}.
                        attachmentIdSet.addAll(event.result.map { with(Attachment) { it.unSourcedId } })
                        portalNetworkImpl.db.attachmentDao.insertOrReplace(event.result.toList())
                        // Progress events never reach this point, so the caller stays suspended
                        // until a Result or an Error arrives.
                        cont.resume(
                            message.copy(
                                attachments = attachmentIdSet,
                                isMessageStoredOnServer = true,
                                isAttachmentStoredOnServer = true,
                                isUnread = false
                            )
                        )
                    }
                    is TransferResult.Error -> cont.resumeWithException(Throwable(event.error))
                    is TransferResult.Progress -> Unit

                }
            }
        } else {
            // With nothing to upload, the attachment ids are kept as given, placeholders included,
            // and only the three flags change.
            cont.resume(message.copy(isMessageStoredOnServer = true, isAttachmentStoredOnServer = true, isUnread = false))
        }
    }

}
