/*
 * Turns the outcome of an attachment upload into the result that resumes the suspended caller.
 * Progress values are ignored. An Error resumes the caller with the unchanged item, the data error
 * and the upload error. A Result replaces the local attachment rows with the uploaded ones,
 * rebuilds the Message, Task or Report with the merged attachment ids, announces the new
 * attachments over the mission socket, and resumes the caller with the updated item and the
 * uploaded set. Every value it reads, including the continuation, comes from the
 * SendAttachmentsLambda it is built with.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import android.util.Log
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.network.arcgis.fromLayerObjectIdToObjectId
import com.esri.responder.tennineone.architecture.network.arcgis.toServerMessage
import com.esri.responder.tennineone.architecture.network.arcgis.entity.TransferResult
import com.esri.responder.tennineone.common.util.getServerAttachmentsSet
import com.esri.responder.tennineone.common.util.logError
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.FlowCollector

class SendAttachmentsCollector(private val outerThis: SendAttachmentsLambda) :
    FlowCollector<TransferResult<Set<Attachment>>> {
    /**
     * Names used below without a receiver, such as cont, resultItem, server and localAttachments,
     * resolve against outerThis. Progress evaluates to Unit, so only an Error or a Result ever
     * touches cont.
     */
    override suspend fun emit(value: TransferResult<Set<Attachment>>) = with(outerThis) {
        when (value) {
            is TransferResult.Progress -> Unit
            is TransferResult.Error -> cont.resume(
                MissionServer.AggregateServerMessageResult(
                    resultItem,
                    dataError = serverMessageResult.error,
                    attachmentError = value.error
                )
            )
            is TransferResult.Result -> {
                // Holds the uploaded records, which now carry server identity, for the id merge
                // and the outgoing message in each branch below.
                val updatedAttachments = value.result

                // delete local records after successful upload
                with(server) {
                    // The delete runs before the insert. If an uploaded record shared an id with
                    // one of the deleted local rows, the reverse order would remove the row that
                    // was just inserted.
                    db.attachmentDao.deleteByIds(localAttachments.map { Attachment.getUnSourcedId(it) }.toSet())
                    db.attachmentDao
                        .insertOrReplace(value.result.toList())
                }

                // Every supported type gets the same three steps: merge the ids into a copy,
                // announce the upload, and yield the copy. Any other type, null included, throws
                // out of emit before cont is resumed.
                val updatedItem = when (resultItem) {
                    is Message -> {
                        // The object id derived from the item's layer-scoped id is the feature
                        // reference put in the outgoing attachment message.
                        val featureId = resultItem.id.fromLayerObjectIdToObjectId()
                        val updated = with(resultItem) {
                            copy(
                                attachments = LinkedHashSet<String>().apply {
                                    // Server ids are added first, then the uploaded ids, and the
                                    // set drops repeats. For example, server ids {a, b} and
                                    // uploaded ids {b, c} give {a, b, c} in that order.
                                    addAll(attachments.getServerAttachmentsSet())
                                    addAll(updatedAttachments.map { Attachment.getUnSourcedId(it) })
                                }
                            )
                        }
                        // send reference to newly uploaded attachments; failures are only logged
                        runCatching {
                            with(server) {
                                send(
                                    socket,
                                    with(serverMessage) {
                                        updatedAttachments.toServerMessage(
                                            senderUserName = senderUserName,
                                            missionId = missionId,
                                            featureObjectId = featureId,
                                            layerUrl = sourceLayerUrl
                                        )
                                    }.also {
                                        // The count is logged once the message has been built and
                                        // before send is called, so it also appears when the send
                                        // itself then fails.
                                        Log.d(
                                            "MissionServer",
                                            "Send • Attachment • Count == ${updatedAttachments.size}"
                                        )
                                    })
                            }
                        }.onFailure { it.logError() }
                        // The copy is returned even when the announcement failed, so the caller
                        // still gets the merged attachment ids.
                        updated
                    }
                    is Task -> {
                        val featureId = resultItem.id.fromLayerObjectIdToObjectId()
                        // Same merge as the Message branch. Only server-side ids survive from the
                        // task's existing list, and the uploaded ids are appended after them.
                        val updated = with(resultItem) {
                            copy(
                                attachments = LinkedHashSet<String>().apply {
                                    addAll(attachments.getServerAttachmentsSet())
                                    addAll(updatedAttachments.map { Attachment.getUnSourcedId(it) })
                                }
                            )
                        }
                        // send reference to newly uploaded attachments; failures are only logged
                        runCatching {
                            with(server) {
                                send(
                                    socket,
                                    with(serverMessage) {
                                        // The nested with blocks let senderUserName and the other
                                        // arguments resolve against serverMessage before falling
                                        // back to the lambda's own properties.
                                        updatedAttachments.toServerMessage(
                                            senderUserName = senderUserName,
                                            missionId = missionId,
                                            featureObjectId = featureId,
                                            layerUrl = sourceLayerUrl
                                        )
                                    }.also {
                                        Log.d(
                                            "MissionServer",
                                            "Send • Attachment • Count == ${updatedAttachments.size}"
                                        )
                                    })
                            }
                        }.onFailure { it.logError() }
                        updated
                    }
                    is Report -> {
                        val featureId = resultItem.id.fromLayerObjectIdToObjectId()
                        // Same merge as the Message branch, applied to the report's existing
                        // attachment list.
                        val updated = with(resultItem) {
                            copy(
                                attachments = LinkedHashSet<String>().apply {
                                    addAll(attachments.getServerAttachmentsSet())
                                    addAll(updatedAttachments.map { Attachment.getUnSourcedId(it) })
                                }
                            )
                        }
                        // send reference to newly uploaded attachments; failures are only logged
                        runCatching {
                            with(server) {
                                send(
                                    socket,
                                    with(serverMessage) {
                                        updatedAttachments.toServerMessage(
                                            senderUserName = senderUserName,
                                            missionId = missionId,
                                            featureObjectId = featureId,
                                            layerUrl = sourceLayerUrl
                                        )
                                    }.also {
                                        Log.d(
                                            "MissionServer",
                                            "Send • Attachment • Count == ${updatedAttachments.size}"
                                        )
                                    })
                            }
                        }.onFailure { it.logError() }
                        // The report copy is the value of this when branch, and it becomes the
                        // item in the result handed to cont.
                        updated
                    }
                    else -> throw IllegalArgumentException("${resultItem?.javaClass?.simpleName} is not a supported feature type")
                }

                // continue
                cont.resume(
                    MissionServer.AggregateServerMessageResult(
                        updatedItem,
                        value.result,
                        dataError = serverMessageResult.error
                    )
                )
            }
        }
    }
}
