/*
 * Turns the outcome of an attachment transfer flow into the resumption of a caller suspended on
 * outer.cont. On a Result it replaces the local attachment rows with the transferred ones and
 * rebuilds the message, task or report with its object id and attachment ids. It then sends a
 * server message over outer.socket and resumes with the rebuilt feature. On an Error it resumes
 * with the unchanged item and the transfer error. All state it uses lives on the outer SendLambda.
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
import kotlinx.coroutines.flow.FlowCollector

internal class SendCollector(private val outer: SendLambda) : FlowCollector<TransferResult<Set<Attachment>>> {

    /**
     * Only Result and Error resume outer.cont; a Progress emission does nothing, so the caller
     * stays suspended until one of the other two arrives.
     */
    override suspend fun emit(value: TransferResult<Set<Attachment>>) {
        when (value) {
            is TransferResult.Result<Set<Attachment>> -> {
                val transferredAttachments = value.result

                // The delete runs before the insert, so a transferred attachment whose id matches
                // a local one ends up stored as the transferred version.
                outer.server.db.attachmentDao.deleteByIds(
                    outer.localAttachments
                        .map { it.getUnSourcedId() }
                        .toSet()
                )
                outer.server.db.attachmentDao.insertOrReplace(transferredAttachments.toList())

                // Rebuild the feature with its server attachments plus the newly transferred ones
                val objectId: Long
                // Each branch also sets objectId, which the server message below needs. Any other
                // type, null included, throws from emit after the database changes, and the
                // continuation is not resumed.
                val feature = when (outer.resultItem) {
                    is Message -> {
                        val message = outer.resultItem as Message
                        objectId = message.id.fromLayerObjectIdToObjectId()
                        // The new set holds the item's server attachments plus every transferred
                        // id; an id present in both is kept once. The Task and Report branches do
                        // the same.
                        message.copy(
                            objectId = objectId,
                            attachments = mutableSetOf<String>()
                                .apply {
                                    addAll(message.attachments.getServerAttachmentsSet())
                                    addAll(
                                        transferredAttachments
                                            .map { it.getUnSourcedId() }
                                    )
                                }
                        )
                    }
                    is Task -> {
                        val task = outer.resultItem as Task
                        objectId = task.id.fromLayerObjectIdToObjectId()
                        task.copy(
                            objectId = objectId,
                            attachments = mutableSetOf<String>()
                                .apply {
                                    addAll(task.attachments.getServerAttachmentsSet())
                                    addAll(
                                        transferredAttachments
                                            .map { it.getUnSourcedId() }
                                    )
                                }
                        )
                    }
                    is Report -> {
                        val report = outer.resultItem as Report
                        objectId = report.id.fromLayerObjectIdToObjectId()
                        report.copy(
                            objectId = objectId,
                            attachments = mutableSetOf<String>()
                                .apply {
                                    addAll(report.attachments.getServerAttachmentsSet())
                                    addAll(
                                        transferredAttachments
                                            .map { it.getUnSourcedId() }
                                    )
                                }
                        )
                    }
                    else -> throw IllegalArgumentException("${outer.resultItem?.javaClass?.simpleName} is not a supported feature type")
                }

                // A failed send is caught and only logged, so the caller is still resumed with the
                // rebuilt feature even if the server never got the update.
                val sendCSMResult = runCatching {

                    val updatedServerMessage =
                        transferredAttachments.toServerMessage(
                            outer.serverMessage.senderUserName,
                            outer.missionId,
                            objectId,
                            outer.sourceLayerUrl
                        )

                    Log.d(
                        "MissionServer",
                        "Send • Attachment • Count == ${transferredAttachments.size}"
                    )

                    outer.server.send(outer.socket, updatedServerMessage)
                }
                sendCSMResult.exceptionOrNull()?.let { logError(exception = it) }

                // The error passed on is the one already on outer.serverMessageResult, not any
                // failure from the send above.
                val result = MissionServer.AggregateServerMessageResult(
                    feature,
                    transferredAttachments,
                    outer.serverMessageResult.error
                )
                outer.cont.resume(result)
            }
            is TransferResult.Error -> {
                // The original item is returned with no attachments, together with the earlier
                // server message error and the transfer's own error; the database is not touched
                // on this path.
                val result = MissionServer.AggregateServerMessageResult(
                    outer.resultItem,
                    null,
                    outer.serverMessageResult.error,
                    value.error
                )
                outer.cont.resume(result)
            }
            is TransferResult.Progress -> Unit
        }
    }

}
