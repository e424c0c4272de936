/*
 * Downloads the thumbnail of one attachment into a temporary file, picking the feature layer from
 * the attachment's source. invoke clears any old file at the target path and starts a coroutine on
 * a network scope. That coroutine reads the mission's ArcGIS data from the database and collects
 * the transfer flow, sending progress into a state flow and results or errors to the callbacks.
 * The caller gets the progress flow and the job back at once, and the transfer keyed by downloadId
 * is cancelled whenever the job completes.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.network.arcgis.entity.TransferResult
import com.esri.responder.tennineone.architecture.network.arcgis.fromLayerObjectIdToObjectId
import com.esri.responder.tennineone.architecture.network.responderNetwork.impl.ResponderFileTransferImpl.FileDownloaderCache
import com.esri.responder.tennineone.common.coroutine.createNetworkCoroutineScope
import com.esri.responder.tennineone.common.util.safeDeleteRecursively
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * Each call of the function type starts one download; everything it needs (file repo, database,
 * file transfer, attachment type) is reached through scope.owner.
 */
internal class AttachmentThumbnailDownloader(private val scope: AttachmentThumbnailDownloaderFactory) :
    (Attachment, ((String) -> Unit), ((Exception) -> Unit)) -> FileDownloaderCache.DownloadInfo {
    override fun invoke(
        item: Attachment,
        onSuccess: (String) -> Unit,
        onError: (Exception) -> Unit
    ): FileDownloaderCache.DownloadInfo {
        // The name joins id, attachment type and extension, so an attachment with id 42, type T
        // and extension png is written to "42_T.png" in the temp directory.
        val file = File(
            scope.owner.fileRepo.tempDirectoryPath,
            "${item.id}_${scope.owner.attachmentType}.${item.fileType.fileExtension}"
        )
        // Deleting any earlier file at this path means the transfer writes a fresh file rather
        // than finding old output already there.
        if (file.exists())
            file.safeDeleteRecursively()

        val outputFilePath = file.absolutePath
        // This key is type first, then id, the reverse of the file name. It is used only for
        // cancelDownload when the job ends.
        val downloadId = "${scope.owner.attachmentType}_${item.id}"
        // The flow starts at 0 and holds just the latest progress value, which the caller reads
        // through DownloadInfo.
        val downloadProgress = MutableStateFlow(0)
        val job = createNetworkCoroutineScope().launch {
            when (val source = item.source) {
                is Attachment.Source.Local -> throw Exception("Local not portal attachment")
                is Attachment.Source.Message -> {
                    // A missing mission record and a mission without communications layer info
                    // both give the same "not found" error.
                    val messageLayerInfo =
                        scope.owner.db.missionArcGISDataDao.getById(item.missionId)?.featureLayerInfo?.communications
                            ?: return@launch onError(Exception("ArcGIS Data not found in DB"))

                    // The unsourced id must parse as a number, since toLong throws on any other
                    // text.
                    scope.owner.fileTransfer.downloadLayerAttachmentThumbnail(
                        featureGlobalId = source.messageId.fromLayerObjectIdToObjectId().toString(),
                        attachmentId = Attachment.getUnSourcedId(item).toLong(),
                        layerInfo = messageLayerInfo,
                        destinationFilePath = outputFilePath
                    ).collect {
                        // Each transfer event maps to one action: an error with no exception
                        // attached becomes a generic one, and a result passes its string to
                        // onSuccess.
                        when (it) {
                            is TransferResult.Error -> onError(it.error ?: Exception("Unknown Error"))
                            is TransferResult.Progress -> downloadProgress.emit(it.progress)
                            is TransferResult.Result -> onSuccess(it.result)
                        }
                    }
                }
                is Attachment.Source.Report -> {
                    val arcGISData = scope.owner.db.missionArcGISDataDao.getById(item.missionId)
                    // The safe calls let this lookup run before the null checks. The checks below
                    // then tell a missing mission apart from a report form with no layer info.
                    val reportLayerInfo =
                        arcGISData?.featureLayerInfo?.reportFormIdReportLayerInfoMap?.get(source.reportFormId)
                    if (arcGISData == null)
                        return@launch onError(Exception("ArcGIS Data not found in DB"))
                    if (reportLayerInfo == null)
                        return@launch onError(Exception("ReportForm layerInfo not found in DB"))

                    scope.owner.fileTransfer.downloadLayerAttachmentThumbnail(
                        featureGlobalId = source.reportId.fromLayerObjectIdToObjectId().toString(),
                        attachmentId = Attachment.getUnSourcedId(item).toLong(),
                        layerInfo = reportLayerInfo,
                        destinationFilePath = outputFilePath
                    ).collect {
                        when (it) {
                            is TransferResult.Error -> onError(it.error ?: Exception("Unknown Error"))
                            is TransferResult.Progress -> downloadProgress.emit(it.progress)
                            is TransferResult.Result -> onSuccess(it.result)
                        }
                    }
                }
                is Attachment.Source.Task -> {
                    // Task attachments use the mission's task layer info, with the same error when
                    // it is missing.
                    val taskLayerInfo = scope.owner.db.missionArcGISDataDao.getById(item.missionId)?.featureLayerInfo?.tasks
                        ?: return@launch onError(Exception("ArcGIS Data not found in DB"))

                    scope.owner.fileTransfer.downloadLayerAttachmentThumbnail(
                        featureGlobalId = source.taskId.fromLayerObjectIdToObjectId().toString(),
                        attachmentId = Attachment.getUnSourcedId(item).toLong(),
                        layerInfo = taskLayerInfo,
                        destinationFilePath = outputFilePath
                    ).collect {
                        when (it) {
                            is TransferResult.Error -> onError(it.error ?: Exception("Unknown Error"))
                            is TransferResult.Progress -> downloadProgress.emit(it.progress)
                            is TransferResult.Result -> onSuccess(it.result)
                        }
                    }
                }
            }
        }
        // Stop the underlying transfer however the job ends
        job.invokeOnCompletion {
            // This runs on normal completion, on failure and on cancellation, so the transfer
            // keyed by downloadId is cancelled in every case.
            scope.owner.fileTransfer.cancelDownload(downloadId)
        }
        // This returns before the download finishes; progress and completion are seen through the
        // flow, the job and the callbacks.
        return FileDownloaderCache.DownloadInfo(downloadProgress, job)
    }

}
