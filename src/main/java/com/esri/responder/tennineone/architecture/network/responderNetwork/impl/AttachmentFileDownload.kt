/*
 * Downloads a portal-hosted attachment into a temporary file, choosing the feature layer by the
 * attachment's source kind. The Message, Task and Report branches each load the mission's ArcGIS
 * data from the database, start the layer-attachment download and pass on every emitted result:
 * the result string goes to onSuccess, errors go to onError and progress goes to progressFlow.
 * Local attachments throw instead of reporting through onError.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.network.arcgis.entity.TransferResult
import com.esri.responder.tennineone.architecture.network.arcgis.fromLayerObjectIdToObjectId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect

/**
 * Returns only once the download flow completes; Error items do not stop collection, so onError
 * and onSuccess may each run more than once if the flow emits them.
 */
internal suspend fun ResponderFileTransferImpl.downloadAttachmentFile(
    item: Attachment,
    onError: (Exception) -> Unit,
    tempFilePath: String,
    onSuccess: (String) -> Unit,
    progressFlow: MutableStateFlow<Int>
) {
    when (val source = item.source) {
        is Attachment.Source.Message -> {
            val layersInfo = db.missionArcGISDataDao.getById(item.missionId)
            // Without the mission's stored data there is no layer to query, so the error is
            // reported and nothing is downloaded.
            if (layersInfo == null) {
                onError(Exception("ArcGIS Data not found in DB"))
                return
            }
            // The object id comes from the message id and the attachment id from getUnSourcedId,
            // and the request targets the communications layer.
            fileTransfer.downloadLayerAttachmentFile(
                source.messageId.fromLayerObjectIdToObjectId().toString(),
                Attachment.getUnSourcedId(item).toLong(),
                layersInfo.featureLayerInfo.communications,
                tempFilePath
            ).collect {
                when (it) {
                    is TransferResult.Result -> onSuccess(it.result)
                    is TransferResult.Error -> onError(it.error ?: Exception("Unknown Error"))
                    is TransferResult.Progress -> progressFlow.emit(it.progress)
                }
            }
        }
        is Attachment.Source.Task -> {
            val layersInfo = db.missionArcGISDataDao.getById(item.missionId)
            if (layersInfo == null) {
                onError(Exception("ArcGIS Data not found in DB"))
                return
            }
            // Same flow as for messages, but it uses the task id against the tasks layer.
            fileTransfer.downloadLayerAttachmentFile(
                source.taskId.fromLayerObjectIdToObjectId().toString(),
                Attachment.getUnSourcedId(item).toLong(),
                layersInfo.featureLayerInfo.tasks,
                tempFilePath
            ).collect {
                when (it) {
                    is TransferResult.Result -> onSuccess(it.result)
                    is TransferResult.Error -> onError(it.error ?: Exception("Unknown Error"))
                    is TransferResult.Progress -> progressFlow.emit(it.progress)
                }
            }
        }
        is Attachment.Source.Report -> {
            val layersInfo = db.missionArcGISDataDao.getById(item.missionId)
            // This is resolved with safe calls before either check. The layersInfo check still
            // runs first, so a missing mission reports that error rather than the layer one.
            val reportLayer = layersInfo?.featureLayerInfo?.reportFormIdReportLayerInfoMap?.get(source.reportFormId)
            if (layersInfo == null) {
                onError(Exception("ArcGIS Data not found in DB"))
                return
            }
            if (reportLayer == null) {
                onError(Exception("ReportForm layerInfo not found in DB"))
                return
            }
            fileTransfer.downloadLayerAttachmentFile(
                source.reportId.fromLayerObjectIdToObjectId().toString(),
                Attachment.getUnSourcedId(item).toLong(),
                reportLayer,
                tempFilePath
            ).collect {
                when (it) {
                    is TransferResult.Result -> onSuccess(it.result)
                    is TransferResult.Error -> onError(it.error ?: Exception("Unknown Error"))
                    is TransferResult.Progress -> progressFlow.emit(it.progress)
                }
            }
        }
        is Attachment.Source.Local -> throw Exception("Local not portal attachment")
    }
}
