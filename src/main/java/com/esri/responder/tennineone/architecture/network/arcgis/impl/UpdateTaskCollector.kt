/*
 * Receives the events of a task's attachment upload and finishes the suspended update through the
 * shared UpdateTaskLambda, which holds the task, the portal and the continuation. On a result it
 * merges the uploaded attachment ids into the task, sends it with updateTaskOnServer, and resumes
 * with the returned task. On an error it resumes with that error, and progress is ignored.
 */
package com.esri.responder.tennineone.architecture.network.arcgis.impl

import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.network.arcgis.entity.TransferResult
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.flow.FlowCollector

/* Collects the attachment upload of a task and pushes the updated task to the server */
internal class UpdateTaskCollector(
    private val outer: UpdateTaskLambda
) :
    FlowCollector<TransferResult<Set<Attachment>>> {

    override suspend fun emit(value: TransferResult<Set<Attachment>>) {

        when (value) {
            is TransferResult.Result -> {
                // Placeholder ids are replaced by the ids of the uploaded attachments
                val attachmentIdSet =
                    outer.task.attachments.filterNot { it.contains("PlaceHolder_") }
                        .toMutableSet()
                attachmentIdSet.addAll(value.result.map { with(Attachment) { it.unSourcedId } })
                outer.portalNetworkImpl.db.attachmentDao.insertOrReplace(value.result.toList())
                // The server call runs before resume, so an exception from it propagates out of
                // emit instead of reaching cont. isStoredOnServer is set on the copy the server
                // call returns, not on the task that was sent.
                outer.cont.resume(
                    outer.portalNetworkImpl.updateTaskOnServer(
                        outer.task.missionId,
                        outer.task.copy(attachments = attachmentIdSet)
                    ).copy(isStoredOnServer = true)
                )
            }
            is TransferResult.Error -> {
                outer.cont.resumeWithException(Throwable(value.error))

            }
            is TransferResult.Progress -> Unit
        }
    }
}
