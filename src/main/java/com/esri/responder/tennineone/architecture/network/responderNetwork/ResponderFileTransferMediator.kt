/*
 * Declares the contract for moving files between the device and the network: one uploader for
 * attachments, and one downloader per kind of item. Each downloader exposes the same four
 * operations for its item type, and both uploads and downloads report progress as a StateFlow that
 * callers collect. Two small data classes serve as download keys for thumbnails that have no
 * entity of their own.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork

import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState
import com.esri.responder.tennineone.architecture.database.entity.mission.Material
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.OfflineMapArea
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.network.arcgis.entity.TransferResult

import kotlinx.coroutines.flow.StateFlow

interface ResponderFileTransferMediator {

    interface AttachmentUploader {
        /**
         * The result flow carries a TransferResult wrapping the set of Attachment objects produced
         * for the given file paths.
         */
        fun upload(
            missionId: String,
            source: Attachment.Source,
            filePaths: Set<String>
        ): StateFlow<TransferResult<Set<Attachment>>>

        /**
         * Cancellation is keyed only by source, not by mission or file path; the Boolean result
         * reports the outcome to the caller.
         */
        fun cancelUpload(source: Attachment.Source): Boolean
    }

    interface Downloader<T> {
        /**
         * Both download and downloadState return a StateFlow, so a caller can read the current
         * DownloadState at once and then collect later changes.
         */
        fun download(item: T): StateFlow<DownloadState>
        fun downloadState(item: T): StateFlow<DownloadState>
        fun cancelDownload(item: T)
        fun deleteDownload(item: T)
    }

    /**
     * As a data class, equality covers both fields, so the same status in two missions gives two
     * distinct keys.
     */
    data class TaskStatusInfo(
        val status: Task.Status,
        val missionId: String
    )

    data class ReportFormThumbnailInfo(
        val reportFormId: String,
        val uniqueValue: Any? = null,
        val missionId: String
    ) {
        /**
         * With missionId "m1" and reportFormId "f2", a null uniqueValue gives "m1_f2" and a
         * uniqueValue of 3 gives "m1_f2_3"; non-null values are rendered through their string
         * form.
         */
        fun getUniqueId() = "${missionId}_${reportFormId}${uniqueValue?.let { "_$it" } ?: ""}"
    }

    val attachmentFileUploader: AttachmentUploader

    val attachmentFileDownloader: Downloader<Attachment>

    /**
     * Shares the Attachment item type with attachmentFileDownloader, so callers choose between
     * file and thumbnail by property, not by type.
     */
    val attachmentThumbnailDownloader: Downloader<Attachment>

    val memberThumbnailDownloader: Downloader<Member>

    val mapAreaFileDownloader: Downloader<OfflineMapArea>

    val mapAreaThumbnailDownloader: Downloader<OfflineMapArea>

    val materialFileDownloader: Downloader<Material>

    val missionThumbnailDownloader: Downloader<Mission>

    val reportFormThumbnailDownloader: Downloader<ReportFormThumbnailInfo>

    val taskStatusThumbnailDownloader: Downloader<TaskStatusInfo>

    val teamThumbnailDownloader: Downloader<Team>

}
