/*
 * Builds, on each call, a downloader cache for report form thumbnails, keyed by unique id and with
 * no timestamp for any item. A download clears its temp file, then, on a new network coroutine
 * scope, looks up the mission's stored feature layer info and picks the report layer for the form.
 * It then collects the layer symbol thumbnail download for the item's unique value and forwards
 * the results and progress to the cache's callbacks and flow.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.network.arcgis.entity.TransferResult
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.architecture.network.responderNetwork.impl.ResponderFileTransferImpl.FileDownloaderCache.DownloadInfo
import com.esri.responder.tennineone.common.coroutine.createNetworkCoroutineScope
import com.esri.responder.tennineone.common.util.safeDeleteRecursively
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

internal class ReportFormThumbnailDownloaderFactory(private val impl: ResponderFileTransferImpl) :
    () -> ResponderFileTransferImpl.FileDownloaderCache<ResponderFileTransferMediator.ReportFormThumbnailInfo> {
    override fun invoke(): ResponderFileTransferImpl.FileDownloaderCache<ResponderFileTransferMediator.ReportFormThumbnailInfo> {
        return ResponderFileTransferImpl.FileDownloaderCache(
            impl.fileRepo,
            impl.reportFormType,
            listOf(impl.thumbnailSubType),
            ResponderFileTransferMediator.ReportFormThumbnailInfo::getUniqueId,
            timestampResolver = { null },
            onDownload = { reportFormThumbnailInfo, onSuccess, onError ->
                // Any stale temp file from a previous download is removed first
                val filePath: String = File(
                    impl.fileRepo.getTempFilePath(
                        reportFormThumbnailInfo.getUniqueId(),
                        impl.reportFormType,
                        listOf(impl.thumbnailSubType)
                    )
                ).let {
                    if (it.exists()) it.safeDeleteRecursively()
                    // The path is built from the item's unique id, the report form type and the
                    // thumbnail sub-type, the same parts given to the cache, so each symbol value
                    // gets its own temp file.
                    it.absolutePath
                }
                val progressFlow = MutableStateFlow(0)
                DownloadInfo(
                    progressFlow,
                    createNetworkCoroutineScope().launch {
                        // If any link in this chain is missing (no mission row, no feature layer
                        // info or no entry for the report form id), the chain yields null and ends
                        // in onError. When the layer is found, let returns the Unit from collect,
                        // so the error branch is not reached.
                        impl.db.missionArcGISDataDao.getById(reportFormThumbnailInfo.missionId)
                            ?.featureLayerInfo
                            ?.reportFormIdReportLayerInfoMap?.get(reportFormThumbnailInfo.reportFormId)?.let { layerInfo ->
                                impl.fileTransfer.downloadLayerSymbolThumbnail(
                                    layerInfo,
                                    filePath,
                                    reportFormThumbnailInfo.uniqueValue
                                ).collect {
                                    // A result goes to onSuccess and an error goes to onError,
                                    // with a generic exception when none is attached. Progress
                                    // values are emitted into progressFlow.
                                    when (it) {
                                        is TransferResult.Result -> onSuccess(it.result)
                                        is TransferResult.Error -> onError(it.error ?: Exception("Unknown Error"))
                                        is TransferResult.Progress -> progressFlow.emit(it.progress)
                                    }
                                }
                            } ?: onError(Exception("LayerInfo for ReportForm: ${reportFormThumbnailInfo.reportFormId} not found in DB"))
                    }
                )
            }
        )
    }
}
