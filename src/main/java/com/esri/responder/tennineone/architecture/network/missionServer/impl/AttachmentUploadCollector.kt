/*
 * Handles each update from an attachment upload flow. On a result, it swaps the local attachment
 * rows for the uploaded ones and adds the uploaded ids to the feature's attachment set. It then
 * sends an attachment message over the socket and resumes the continuation with the updated
 * feature. On an error, it resumes with the feature unchanged, together with the transfer error.
 * Progress updates are ignored.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import android.util.Log
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.network.arcgis.entity.TransferResult
import com.esri.responder.tennineone.architecture.network.arcgis.fromLayerObjectIdToObjectId
import com.esri.responder.tennineone.architecture.network.arcgis.toServerMessage
import com.esri.responder.tennineone.common.util.getServerAttachmentsSet
import com.esri.responder.tennineone.common.util.logError
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.FlowCollector

/**
 * Replaces the local attachments with the uploaded ones, updates the feature's attachment set,
 * sends the attachment message and resumes the waiting continuation.
 */
internal class AttachmentUploadCollector(private val outer: AttachmentUploadAndSendLambda) :
    FlowCollector<TransferResult<Set<Attachment>>> {

    override suspend fun emit(value: TransferResult<Set<Attachment>>) {
        // Only Result and Error resume the continuation, so the waiting caller stays suspended
        // across Progress updates.
        when (value) {
            is TransferResult.Result -> {
                val uploadedAttachments = value.result
                // Deletion runs before insertion, so an uploaded row whose id matches a removed
                // local id is not deleted again.
                outer.server.db.attachmentDao
                    .deleteByIds(outer.localAttachments.map { Attachment.getUnSourcedId(it) }.toSet())
                outer.server.db.attachmentDao.insertOrReplace(uploadedAttachments.toList())

                // This matches the exact runtime class, so a subclass of Message, Task or Report
                // falls to the else branch. An unsupported type throws out of emit before any send
                // or resume. Each supported branch yields a pair of the copied item and its object
                // id.
                when (outer.resultItem::class) {
                    Message::class -> (outer.resultItem as Message).let {
                        val objectId = it.id.fromLayerObjectIdToObjectId()
                        val attachmentSet = mutableSetOf<String>()
                        // The set starts from the server attachment ids the item already lists and
                        // adds each uploaded attachment's id. Because it is a set, an id present
                        // in both appears once.
                        attachmentSet.addAll(it.attachments.getServerAttachmentsSet())
                        attachmentSet.addAll(uploadedAttachments.map { attachment -> Attachment.getUnSourcedId(attachment) })
                        it.copy(attachments = attachmentSet) to objectId
                    }
                    Task::class -> (outer.resultItem as Task).let {
                        val objectId = it.id.fromLayerObjectIdToObjectId()
                        val attachmentSet = mutableSetOf<String>()
                        attachmentSet.addAll(it.attachments.getServerAttachmentsSet())
                        attachmentSet.addAll(uploadedAttachments.map { attachment -> Attachment.getUnSourcedId(attachment) })
                        it.copy(attachments = attachmentSet) to objectId
                    }
                    Report::class -> (outer.resultItem as Report).let {
                        val objectId = it.id.fromLayerObjectIdToObjectId()
                        val attachmentSet = mutableSetOf<String>()
                        attachmentSet.addAll(it.attachments.getServerAttachmentsSet())
                        attachmentSet.addAll(uploadedAttachments.map { attachment -> Attachment.getUnSourcedId(attachment) })
                        it.copy(attachments = attachmentSet) to objectId
                    }
                    else ->
                        throw IllegalArgumentException("${outer.resultItem::class.java.simpleName} is not a supported feature type")
                }.let { pair ->
                    runCatching {
                        // A failure while building or sending the message is only logged, and the
                        // continuation below is still resumed with the updated item.
                        val message = uploadedAttachments.toServerMessage(
                            outer.serverMessage.senderUserName,
                            outer.missionId,
                            pair.second,
                            outer.sourceLayerUrl
                        )
                        Log.d("MissionServer", "Send \u2022 Attachment \u2022 Count == " + uploadedAttachments.size)
                        // The with block puts the server's members in scope for the send call.
                        with(outer.server) {
                            outer.socket.send(message)
                        }
                    }.onFailure { it.logError() }
                    // The result carries the updated item, the uploaded attachments and any error
                    // already recorded on the server message result.
                    outer.cont.resume(
                        MissionServer.AggregateServerMessageResult(
                            pair.first,
                            uploadedAttachments,
                            outer.serverMessageResult.error
                        )
                    )
                }
            }
            is TransferResult.Progress -> Unit
            is TransferResult.Error ->
                outer.cont.resume(
                    MissionServer.AggregateServerMessageResult(
                        result = outer.resultItem,
                        dataError = outer.serverMessageResult.error,
                        attachmentError = value.error
                    )
                )
        }
    }
}
