/*
 * Serves a mission's file transfers: one attachment uploader plus a set of downloaders, each a
 * FileDownloaderCache. A cache knows where an item's file lives in the FileRepo temp area, whether
 * that file is stored, stale or downloading, and how to start its download. Each download runs in
 * its own network coroutine. Its callbacks move the finished file to the cache path and set the
 * item's state, and if no callback came, the job's completion resets the state. Callers watch the
 * StateFlow from downloadState or download, and can cancel or delete a download by item.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.database.FileRepo
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState
import com.esri.responder.tennineone.architecture.database.entity.mission.Material
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.OfflineMapArea
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.network.arcgis.ArcGISFileTransfer
import com.esri.responder.tennineone.architecture.network.arcgis.FilePath
import com.esri.responder.tennineone.architecture.network.arcgis.entity.TransferResult
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.common.coroutine.createNetworkCoroutineScope
import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Uploads attachments and downloads the files and thumbnails of a mission's items from the portal,
 * keeping each download in the [FileRepo] temp directory under the item's id, type and subtypes.
 */
class ResponderFileTransferImpl(
    internal val db: ResponderDatabaseMediator,
    internal val fileRepo: FileRepo,
    internal val fileTransfer: ArcGISFileTransfer = ArcGISFileTransfer()
) : ResponderFileTransferMediator {

    /**
     * These type and subtype names form part of each cached file's location, so changing one means
     * files already stored under the old name are no longer found.
     */
    internal val attachmentType = "attachment"
    internal val memberType = "member"
    internal val mapAreaType = "mapArea"
    internal val materialType = "material"
    internal val missionType = "mission"
    internal val reportFormType = "reportForm"
    internal val taskStatusType = "taskStatus"
    internal val teamType = "team"
    internal val fileSubType = "file"
    internal val thumbnailSubType = "thumbnail"

    /**
     * The download state of each item (by [idSelector]): what is stored, or the running download.
     * [onDownload] starts a download that calls back with the downloaded file's path or the error;
     * [extensionSelector] gives the stored file's extension, if it has one.
     */
    class FileDownloaderCache<T>(
        private val fileRepo: FileRepo,
        private val type: String,
        private val subTypes: List<String>,
        private val idSelector: (T) -> String,
        private val timestampResolver: (T) -> Instant?,
        private val extensionSelector: (T) -> String = { "" },
        private val onDownload: (T, (String) -> Unit, (Exception) -> Unit) -> DownloadInfo
    ) : ResponderFileTransferMediator.Downloader<T> {

        // Ties a download's progress flow to the job running it, so the cache can cancel the job
        // and react to its completion.
        class DownloadInfo(val progress: MutableStateFlow<Int>, val job: Job)

        // Both maps are keyed by the id from idSelector. The state map keeps one flow per item,
        // never removed, so every caller observes the same flow; the job map holds the running
        // download for each item.
        private val states = ConcurrentHashMap<String, MutableStateFlow<DownloadState>>()
        private val jobs = ConcurrentHashMap<String, Job>()

        // The same id, type, subtypes and extension locate the stored file in storedState, so a
        // downloaded file lands exactly where the next lookup looks for it.
        private fun filePath(item: T) = fileRepo.getTempFilePath(idSelector(item), type, subTypes, extensionSelector(item))

        /**
         * A stored file is out of date when the item's timestamp is later than the file's, and
         * already past.
         */
        private fun storedState(item: T): DownloadState {
            /**
             * No stored file means the item can be downloaded.
             */
            val fileInfo = fileRepo.getFileInfo(idSelector(item), type, subTypes, extensionSelector(item))
                ?: return DownloadState.DOWNLOAD_AVAILABLE()
            val itemTime = timestampResolver(item)
            val fileTime = fileInfo.timeStamp
            /**
             * Both timestamps must be present; if either is missing, the file counts as up to
             * date. For example, an item modified at 10:00 with its file stored at 09:00 shows
             * UPDATE_AVAILABLE once 10:00 has passed, while an item time still in the future keeps
             * it DOWNLOADED.
             */
            return if (itemTime != null && fileTime != null && itemTime.isAfter(fileTime) && itemTime.isBefore(Instant.now()))
                DownloadState.UPDATE_AVAILABLE(fileInfo.path)
            else DownloadState.DOWNLOADED(fileInfo.path)
        }

        // The first call for an id seeds the flow from storage; later items with the same id reuse
        // that flow.
        private fun stateFlow(item: T) = states.getOrPut(idSelector(item)) { MutableStateFlow(storedState(item)) }

        // Rechecks storage on each call, so files written or removed elsewhere show up. A running
        // or failed download's state is left alone, so a failure stays visible until a new
        // download or a deletion replaces it.
        override fun downloadState(item: T): StateFlow<DownloadState> = stateFlow(item).also { state ->
            synchronized(state) {
                if (state.value !is DownloadState.DOWNLOADING && state.value !is DownloadState.DOWNLOAD_FAILED)
                    state.value = storedState(item)
            }
        }

        override fun download(item: T): StateFlow<DownloadState> {
            val id = idSelector(item)
            val state = stateFlow(item)
            synchronized(state) {
                // A second download while one is running returns the same flow and starts no new
                // transfer.
                if (state.value is DownloadState.DOWNLOADING) return state
                val target = File(filePath(item))
                // onDownload may call back before it returns. finished records that case, so the
                // DOWNLOADED or DOWNLOAD_FAILED state the callback set is not overwritten with
                // DOWNLOADING.
                var finished = false
                val info = onDownload(item, { path ->
                    val file = File(path)
                    // A file written elsewhere is copied over the cache path and the original is
                    // removed; a transfer that wrote straight to the cache path is left as it is.
                    if (file.absolutePath != target.absolutePath) {
                        target.delete()
                        file.copyTo(target, true)
                        file.delete()
                    }
                    synchronized(state) {
                        finished = true
                        state.value = DownloadState.DOWNLOADED(target.absolutePath)
                    }
                }, { error ->
                    synchronized(state) {
                        finished = true
                        state.value = DownloadState.DOWNLOAD_FAILED(error)
                    }
                })
                // The job is registered so cancelDownload can find it. The remove(id, job) below
                // drops only this job's entry, never one a later download put there.
                jobs[id] = info.job
                if (!finished) {
                    // The DOWNLOADING state carries the progress flow and a path flow derived from
                    // this same state flow, which emits the path once the state turns DOWNLOADED.
                    state.value = DownloadState.DOWNLOADING(info.progress, state.filePathFlow())
                }
                // Runs when the job ends for any reason, after any callback the job made.
                info.job.invokeOnCompletion { cause ->
                    jobs.remove(id, info.job)
                    synchronized(state) {
                        // A download that ended without a callback leaves the stored state; a
                        // cancelled one leaves no file (its transfer may have written part of it).
                        if (state.value is DownloadState.DOWNLOADING) {
                            if (cause is CancellationException) target.delete()
                            state.value = storedState(item)
                        }
                    }
                }
            }
            return state
        }

        private fun Flow<DownloadState>.filePathFlow(): Flow<String> =
            filterIsInstance<DownloadState.DOWNLOADED>().map { it.filePath }

        // Leaves the state as it is; the job's completion handler then sees a
        // CancellationException, deletes the partial file and restores the stored state.
        override fun cancelDownload(item: T) {
            jobs.remove(idSelector(item))?.cancel()
        }

        // Cancels any running transfer, removes the stored file and marks the item downloadable
        // again.
        override fun deleteDownload(item: T) {
            cancelDownload(item)
            File(filePath(item)).delete()
            stateFlow(item).value = DownloadState.DOWNLOAD_AVAILABLE()
        }
    }

    /**
     * Starts [download] in its own job, passing its results to the callbacks and its progress to the
     * returned [FileDownloaderCache.DownloadInfo].
     */
    private fun transfer(
        onSuccess: (String) -> Unit,
        onError: (Exception) -> Unit,
        download: () -> Flow<TransferResult<FilePath>>
    ): FileDownloaderCache.DownloadInfo {
        val progress = MutableStateFlow(0)
        // Handles each Result, Error and Progress event of the transfer flow in order on this job;
        // an Error without an exception is wrapped using its message.
        val job = createNetworkCoroutineScope().launch {
            download().collect {
                when (it) {
                    is TransferResult.Result -> onSuccess(it.result)
                    is TransferResult.Error -> onError(it.error ?: Exception(it.message))
                    is TransferResult.Progress -> progress.emit(it.progress)
                }
            }
        }
        return FileDownloaderCache.DownloadInfo(progress, job)
    }

    override val attachmentFileUploader: ResponderFileTransferMediator.AttachmentUploader =
        PortalAttachmentUploader(this)

    /**
     * Attachment files are fetched through downloadAttachmentFile instead of transfer, and take
     * their timestamp from AttachmentInstantSelector, as attachment thumbnails do.
     */
    override val attachmentFileDownloader: ResponderFileTransferMediator.Downloader<Attachment> =
        FileDownloaderCache(fileRepo, attachmentType, listOf(fileSubType), { it.id }, AttachmentInstantSelector,
            onDownload = { attachment, onSuccess, onError ->
                val progress = MutableStateFlow(0)
                val path = fileRepo.getTempFilePath(attachment.id, attachmentType, listOf(fileSubType))
                FileDownloaderCache.DownloadInfo(progress, createNetworkCoroutineScope().launch {
                    // The target path has no extension, which matches this cache's default
                    // extensionSelector.
                    downloadAttachmentFile(attachment, onError, path, onSuccess, progress)
                })
            })

    /**
     * Built by a factory that shares this instance's repo and type names; the thumbnail subtype
     * keeps it apart from the attachment file cache for the same id.
     */
    override val attachmentThumbnailDownloader: ResponderFileTransferMediator.Downloader<Attachment> =
        AttachmentThumbnailDownloaderFactory(this)()

    /**
     * Member thumbnails are keyed by user name and have no timestamp, so a stored one is never
     * reported as needing an update.
     */
    override val memberThumbnailDownloader: ResponderFileTransferMediator.Downloader<Member> =
        FileDownloaderCache(fileRepo, memberType, listOf(thumbnailSubType), { it.userName }, { null },
            onDownload = { member, onSuccess, onError ->
                transfer(onSuccess, onError) {
                    fileTransfer.downloadUserThumbnail(
                        member.userName, fileRepo.getTempFilePath(member.userName, memberType, listOf(thumbnailSubType))
                    )
                }
            })

    /**
     * The map area file and thumbnail caches share the id and modified date but use different
     * subtypes, so each keeps its own file and state.
     */
    override val mapAreaFileDownloader: ResponderFileTransferMediator.Downloader<OfflineMapArea> =
        FileDownloaderCache(fileRepo, mapAreaType, listOf(fileSubType), { it.id }, { it.modifiedDate },
            onDownload = { area, onSuccess, onError ->
                transfer(onSuccess, onError) {
                    fileTransfer.downloadPortalItemFile(area.id, fileRepo.getTempFilePath(area.id, mapAreaType, listOf(fileSubType)))
                }
            })

    override val mapAreaThumbnailDownloader: ResponderFileTransferMediator.Downloader<OfflineMapArea> =
        FileDownloaderCache(fileRepo, mapAreaType, listOf(thumbnailSubType), { it.id }, { it.modifiedDate },
            onDownload = { area, onSuccess, onError ->
                transfer(onSuccess, onError) {
                    fileTransfer.downloadPortalItemThumbnail(area.id, fileRepo.getTempFilePath(area.id, mapAreaType, listOf(thumbnailSubType)))
                }
            })

    /**
     * Materials are the only cache here given an extension, taken from the material type, and the
     * same extension goes into the download path so the file lands where the cache looks for it.
     */
    override val materialFileDownloader: ResponderFileTransferMediator.Downloader<Material> =
        FileDownloaderCache(fileRepo, materialType, listOf(fileSubType), { it.id }, { it.modifiedDate }, { it.type.fileExtension },
            onDownload = { material, onSuccess, onError ->
                transfer(onSuccess, onError) {
                    fileTransfer.downloadPortalItemFile(material.id,
                        fileRepo.getTempFilePath(material.id, materialType, listOf(fileSubType), material.type.fileExtension))
                }
            })

    /**
     * The remaining downloaders come from factories that each receive this instance.
     */
    override val missionThumbnailDownloader: ResponderFileTransferMediator.Downloader<Mission> =
        MissionThumbnailDownloaderFactory(this)()

    override val reportFormThumbnailDownloader: ResponderFileTransferMediator.Downloader<ResponderFileTransferMediator.ReportFormThumbnailInfo> =
        ReportFormThumbnailDownloaderFactory(this)()

    override val taskStatusThumbnailDownloader: ResponderFileTransferMediator.Downloader<ResponderFileTransferMediator.TaskStatusInfo> =
        TaskStatusThumbnailDownloaderFactory(this)()

    override val teamThumbnailDownloader: ResponderFileTransferMediator.Downloader<Team> =
        TeamThumbnailDownloaderFactory(this)()
}
