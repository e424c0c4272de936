/*
 * Fetches a mission's report forms and reports, then starts background downloads for report-form
 * thumbnails that are not yet downloaded. Downloads are launched in a scope built from the
 * server's parent job and the current coroutine context, so invoke returns without waiting for
 * them. Failures while fetching or checking download state are logged, not thrown.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.common.util.logError
import com.esri.responder.tennineone.common.util.syncAttachments
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

internal class ReportThumbnailSync(private val server: MissionServer, private val mission: Mission) {
    suspend operator fun invoke() {
        runCatching {
            val reportForms = server.network.getReportForms(mission.id)

            val reports = server.network.getReports(mission.id, reportForms)
                .map { it.syncAttachments() }

            val fileTransferMediator =
                KoinInjector.koin().get<ResponderFileTransferMediator>()

            val reportFormThumbnailDownloader =
                fileTransferMediator.reportFormThumbnailDownloader

            reportForms.forEach { reportForm ->
                reportForm.thumbnailInfoList().forEach { reportFormThumbnailInfo ->
                    when (reportFormThumbnailDownloader.downloadState(reportFormThumbnailInfo).value) {
                        is DownloadState.DOWNLOADED -> {
                        }

                        else -> {
                            // The launched job collects the download flow to drive it to
                            // completion; errors inside it are not caught by the surrounding
                            // runCatching.
                            server.parentJob.scope(coroutineContext).launch {
                                reportFormThumbnailDownloader.download(reportFormThumbnailInfo)
                                    .collect()
                            }
                        }
                    }
                }
            }

        }.onFailure { it.logError() }
    }
}
