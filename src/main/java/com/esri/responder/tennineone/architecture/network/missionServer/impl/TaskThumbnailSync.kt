/*
 * Fetches a mission's tasks, then makes sure a status thumbnail exists for each supported task
 * status of that mission. For each status it checks the downloader's current state and, unless
 * already downloaded, launches a download in a scope built from the server's parent job, so invoke
 * does not wait for it. Fetch and state-check failures are logged rather than thrown.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.common.util.logError
import com.esri.responder.tennineone.common.util.syncAttachments
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

internal class TaskThumbnailSync(private val server: MissionServer, private val mission: Mission) {
    suspend operator fun invoke() {
        runCatching {
            val tasks = server.network.getTasks(mission.id, true).map { it.syncAttachments() }

            // UNSUPPORTED is the only status excluded, so one thumbnail is considered per
            // remaining status value.
            val taskStatuses = Task.Status.values().filter { it != Task.Status.UNSUPPORTED }

            val fileTransferMediator =
                KoinInjector.koin().get<ResponderFileTransferMediator>()

            val thumbnailDownloader = fileTransferMediator.taskStatusThumbnailDownloader

            taskStatuses.forEach { taskStatus ->
                val taskStatusInfo =
                    ResponderFileTransferMediator
                        .TaskStatusInfo(taskStatus, mission.id)

                // A status already DOWNLOADED is left alone; any other state starts a download.
                when (thumbnailDownloader.downloadState(taskStatusInfo).value) {
                    is DownloadState.DOWNLOADED -> {
                    }

                    else -> {
                        server.parentJob.scope(coroutineContext).launch {
                            thumbnailDownloader.download(taskStatusInfo).collect()
                        }
                    }
                }
            }
        }.onFailure { it.logError() }
    }
}
