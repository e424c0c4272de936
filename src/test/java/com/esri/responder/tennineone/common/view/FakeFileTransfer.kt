package com.esri.responder.tennineone.common.view

import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState
import com.esri.responder.tennineone.architecture.database.entity.mission.Material
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.OfflineMapArea
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator.Downloader
import kotlinx.coroutines.flow.MutableStateFlow

/** Downloads whose states the test sets; records the items asked for. */
class FakeDownloader<T>(private val initial: DownloadState = DownloadState.UNSUPPORTED) : Downloader<T> {
    /**
     * Keyed by item equality, so two equal items share one flow.
     */
    val states = mutableMapOf<T, MutableStateFlow<DownloadState>>()
    val downloads = mutableListOf<T>()
    val deletes = mutableListOf<T>()

    /**
     * getOrPut fixes an item's flow on first use. Every later call, including download, returns
     * that same instance, so a value the test sets reaches anything already collecting it.
     */
    override fun downloadState(item: T) = states.getOrPut(item) { MutableStateFlow(initial) }
    /**
     * Records the request and returns the item's flow without changing its state; what follows is
     * up to the test.
     */
    override fun download(item: T) = downloadState(item).also { downloads += item }
    override fun cancelDownload(item: T) = Unit
    override fun deleteDownload(item: T) { deletes += item }
}

class FakeFileTransfer : ResponderFileTransferMediator {
    override val attachmentFileUploader: ResponderFileTransferMediator.AttachmentUploader get() = TODO()
    override val attachmentFileDownloader = FakeDownloader<Attachment>()
    override val attachmentThumbnailDownloader = FakeDownloader<Attachment>()
    override val memberThumbnailDownloader = FakeDownloader<Member>()
    override val mapAreaFileDownloader = FakeDownloader<OfflineMapArea>()
    override val mapAreaThumbnailDownloader = FakeDownloader<OfflineMapArea>()
    override val materialFileDownloader = FakeDownloader<Material>()
    override val missionThumbnailDownloader = FakeDownloader<Mission>()
    override val reportFormThumbnailDownloader = FakeDownloader<ResponderFileTransferMediator.ReportFormThumbnailInfo>()
    override val taskStatusThumbnailDownloader = FakeDownloader<ResponderFileTransferMediator.TaskStatusInfo>()
    override val teamThumbnailDownloader = FakeDownloader<Team>()
}
