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
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.resume

/**
 * Writes uploaded attachments to the database, updates the item's attachment ids, notifies the
 * mission server and resumes the caller's continuation.
 */
private class SendAttachmentsCollector(private val handler: SendResultHandler) :
    FlowCollector<TransferResult<Set<Attachment>>> {
    override suspend fun emit(result: TransferResult<Set<Attachment>>) {
        when (result) {
            is TransferResult.Result -> {
                val resultSet = result.result
                // Local rows are deleted before the server results are inserted, so an inserted
                // attachment whose id matches a local one is not removed afterwards.
                handler.missionServer.db.attachmentDao.deleteByIds(handler.localAttachments.map {
                    Attachment.getUnSourcedId(it)
                }.toSet())
                handler.missionServer.db.attachmentDao.insertOrReplace(resultSet.toList())
                val (item: Any, objectId: Long) = when (handler.resultItem) {
                    is Message -> {
                        val feature = (handler.resultItem as Message)
                        Pair<Any, Long>(
                            feature.copy(attachments = LinkedHashSet(feature.attachments.getServerAttachmentsSet())
                                .apply { addAll(resultSet.map { attachment -> Attachment.getUnSourcedId(attachment) }) }),
                            feature.id.fromLayerObjectIdToObjectId())
                    }
                    is Task -> {
                        val feature = (handler.resultItem as Task)
                        Pair<Any, Long>(
                            feature.copy(attachments = LinkedHashSet(feature.attachments.getServerAttachmentsSet())
                                .apply { addAll(resultSet.map { attachment -> Attachment.getUnSourcedId(attachment) }) }),
                            feature.id.fromLayerObjectIdToObjectId())
                    }
                    is Report -> {
                        val feature = (handler.resultItem as Report)
                        Pair<Any, Long>(
                            feature.copy(attachments = LinkedHashSet(feature.attachments.getServerAttachmentsSet())
                                .apply { addAll(resultSet.map { attachment -> Attachment.getUnSourcedId(attachment) }) }),
                            feature.id.fromLayerObjectIdToObjectId())
                    }
                    else -> {
                        // This throws before the continuation is resumed, after the database
                        // changes above are already applied.
                        throw IllegalArgumentException("${Any::class.java.simpleName} is not a supported feature type")
                    }
                }
                // A failed send is only logged, so the caller still gets the updated item and
                // result set.
                runCatching {
                    val serverAttachmentMessage = toServerMessage(
                        set = resultSet,
                        userId = handler.serverMessage.senderUserName,
                        missionId = handler.missionId,
                        filterId = objectId,
                        url = handler.sourceLayerUrl
                    )
                    Log.d("MissionServer", "Send • Attachment • Count == ${resultSet.size}")
                    handler.missionServer.send(
                        handler.socket, serverAttachmentMessage
                    )
                }.onFailure { logError(it) }

                handler.cont.resume(
                    MissionServer.AggregateServerMessageResult<Any, Set<Attachment>>(
                        item,
                        resultSet,
                        handler.serverMessageResult.error
                    )
                )
            }
            is TransferResult.Error -> {
                // On error the item is returned unchanged with null attachments, and the database
                // is left untouched.
                handler.cont.resume(
                    MissionServer.AggregateServerMessageResult(
                        handler.resultItem,
                        null,
                        handler.serverMessageResult.error,
                        result.error
                    )
                )
            }
            is TransferResult.Progress -> Unit
        }
    }
}
