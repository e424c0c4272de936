/*
 * Uploads a task's local attachment files and passes every emission of the upload flow to an
 * UpdateTaskCollector, which is given this object so it can reach the task, the continuation and
 * the PortalNetworkImpl.
 */
package com.esri.responder.tennineone.architecture.network.arcgis.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.common.util.attachmentSource
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.collect

/* Uploads a task's local attachment files, then lets UpdateTaskCollector push the task to the server */
internal class UpdateTaskLambda(
    val task: Task,
    val portalNetworkImpl: PortalNetworkImpl,
    val cont: Continuation<Task>,
    private val localFilePaths: Set<String>
) {
    /**
     * Stays suspended for as long as the upload flow runs; runToEnd in PortalNetworkImpl cancels
     * it once the continuation has been resumed.
     */
    suspend operator fun invoke() {
        val collector = UpdateTaskCollector(this)
        portalNetworkImpl.fileTransferMediator.attachmentFileUploader
            .upload(task.missionId, task.attachmentSource(), localFilePaths)
            .collect { collector.emit(it) }
    }
}
