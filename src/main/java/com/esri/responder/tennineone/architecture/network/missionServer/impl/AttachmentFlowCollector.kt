/*
 * Takes the outcome of an attachment upload and resumes the waiting coroutine `cont` with it,
 * reading all its context through `with(lambda)`. On success it replaces the local attachment rows
 * with the uploaded ones, rebuilds the message's attachment ids, sends the attachments over the
 * socket and resumes with the updated message. On error it resumes with the original message and
 * the error.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import android.util.Log

import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.network.arcgis.entity.TransferResult
import com.esri.responder.tennineone.architecture.network.arcgis.fromLayerObjectIdToObjectId
import com.esri.responder.tennineone.architecture.network.arcgis.toServerMessage
import com.esri.responder.tennineone.common.util.getServerAttachmentsSet
import com.esri.responder.tennineone.common.util.logError

import kotlin.coroutines.resume

import kotlinx.coroutines.flow.FlowCollector

internal class AttachmentFlowCollector(
    private val lambda: SendAttachmentsLambda,
) : FlowCollector<TransferResult<Set<Attachment>>> {
    override suspend fun emit(value: TransferResult<Set<Attachment>>) {
        with(lambda) {
            // A TransferResult that is neither Result nor Error leaves `cont` suspended.
            when (value) {
                is TransferResult.Result -> {
                    val attachments: Set<Attachment> = value.result
                    // Replace the local attachment records with the uploaded ones.
                    val attachmentDao = server.db.attachmentDao
                    // Deleting before inserting means a row whose id matches an uploaded one is
                    // removed ahead of the insert, not after it.
                    attachmentDao.deleteByIds(localAttachments.map { Attachment.getUnSourcedId(it) }.toSet())
                    server.db.attachmentDao.insertOrReplace(attachments.toList())
                    val objectId = originalMessage.id.fromLayerObjectIdToObjectId()
                    val attachmentIds = mutableSetOf<String>()
                    // The new id set is the server ids already on the original message plus the
                    // uploaded ones; the set drops duplicates.
                    attachmentIds.addAll(originalMessage.attachments.getServerAttachmentsSet())
                    attachmentIds.addAll(attachments.map { Attachment.getUnSourcedId(it) })
                    val message = originalMessage.copy(attachments = attachmentIds)
                    val webSocket = socket
                    // A failed send is only logged; the caller still gets the updated message.
                    runCatching {
                        val outgoing = attachments.toServerMessage(
                            serverMessage.senderUserName, missionId, objectId, sourceLayerUrl
                        )
                        Log.d("MissionServer", "Send \u2022 Attachment \u2022 Count == " + attachments.size)
                        with(server) { webSocket.send(outgoing) }
                    }.exceptionOrNull()?.let { it.logError() }
                    // This runs even when the send above threw.
                    cont.resume(MissionServer.AggregateServerMessageResult(message, attachments))
                }
                is TransferResult.Error -> cont.resume(
                    MissionServer.AggregateServerMessageResult(originalMessage, attachmentError = value.error as Throwable)
                )
                else -> Unit
            }
        }
    }
}
