/*
 * Uploads files as attachments to a mission feature on the portal. upload looks up the source's
 * feature layer in the database, queries the feature, adds each file, saves and applies the edits,
 * then fetches the feature's attachments and keeps the ones it added. Each upload runs in its own
 * network coroutine, registered by source so cancelUpload can stop it, and reports progress and
 * outcome through the returned StateFlow.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.arcgisruntime.data.ArcGISFeature
import com.esri.responder.tennineone.architecture.database.entity.arcgis.FeatureLayerInfo
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.common.enums.FileType
import com.esri.responder.tennineone.architecture.network.arcgis.entity.TransferResult
import com.esri.responder.tennineone.architecture.network.arcgis.fromLayerObjectIdToObjectId
import com.esri.responder.tennineone.architecture.network.arcgis.queryFeatures
import com.esri.responder.tennineone.architecture.network.arcgis.toAttachment
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.common.coroutine.createNetworkCoroutineScope
import com.esri.responder.tennineone.common.util.await
import com.esri.responder.tennineone.common.util.toContentType
import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Adds local files as attachments to the feature of a message, task or report on its layer, and
 * gives back the attachments the service stored.
 */
internal class PortalAttachmentUploader(private val owner: ResponderFileTransferImpl) :
    ResponderFileTransferMediator.AttachmentUploader {

    /**
     * One running job is kept per source; a later upload for the same source overwrites the entry.
     */
    private val uploads = ConcurrentHashMap<Attachment.Source, Job>()

    /**
     * Pairs the layer that holds the source's feature with that feature's id; a report uses the
     * layer of its report form. Missing data or a Local source throws, and upload turns that into
     * a TransferResult.Error.
     */
    private fun layerOf(missionId: String, source: Attachment.Source): Pair<FeatureLayerInfo.LayerInfo, String> {
        val layers = owner.db.missionArcGISDataDao.getById(missionId)?.featureLayerInfo
            ?: throw Exception("ArcGIS Data not found in DB")
        return when (source) {
            is Attachment.Source.Message -> layers.communications to source.messageId
            is Attachment.Source.Task -> layers.tasks to source.taskId
            is Attachment.Source.Report -> (layers.reportFormIdReportLayerInfoMap[source.reportFormId]
                ?: throw Exception("ReportForm layerInfo not found in DB")) to source.reportId
            is Attachment.Source.Local -> throw Exception("Local not portal attachment")
        }
    }

    override fun upload(
        missionId: String,
        source: Attachment.Source,
        filePaths: Set<String>
    ): StateFlow<TransferResult<Set<Attachment>>> {
        val result = MutableStateFlow<TransferResult<Set<Attachment>>>(TransferResult.Progress(0))
        // Storing the job lets cancelUpload find it by source until the finally block removes it.
        uploads[source] = createNetworkCoroutineScope().launch {
            try {
                val (layerInfo, featureId) = layerOf(missionId, source)
                val objectId = featureId.fromLayerObjectIdToObjectId()
                val (table, features) = layerInfo.queryFeatures("${layerInfo.featureIdFieldName} = $objectId")
                // Only the first matching feature is used; when no feature matches, first() throws
                // and the upload ends as an Error.
                val feature = features.first() as ArcGISFeature
                // The millisecond prefix keeps attachment names distinct when files share a name.
                val prefix = Instant.now().toEpochMilli()
                val names = filePaths.map { path ->
                    val file = File(path)
                    // All files in one call share the same prefix P, so photo.jpg becomes
                    // P_photo.jpg; these names later pick out the new attachments.
                    val name = "${prefix}_${file.name}"
                    feature.addAttachmentAsync(
                        file.readBytes(), FileType.getTypeFromFileExtension(file.extension).toContentType(), name
                    ).await()
                    name
                }.toSet()
                // Progress is coarse: 0 at start, 50 once every attachment has been added locally,
                // and 100 just before the result.
                result.value = TransferResult.Progress(50)
                // The feature update comes before applyEdits so that the added attachments are
                // among the edits sent to the service.
                table.updateFeatureAsync(feature).await()
                table.applyEditsAsync().await()
                // Fetched after the edits are applied, so the attachments come from the service;
                // filtering by the prefixed names drops attachments the feature already had.
                val attachments = feature.fetchAttachmentsAsync().await()
                    .filter { it.name in names }
                    .map { it.toAttachment(missionId, source) }
                    .toSet()
                result.value = TransferResult.Progress(100)
                result.value = TransferResult.Result(attachments)
            } catch (e: Exception) {
                // A CancellationException is also an Exception, so a cancelled upload ends here as
                // an Error too; an exception without a message gives an empty one.
                result.value = TransferResult.Error(e.localizedMessage ?: "", e)
            } finally {
                uploads.remove(source)
            }
        }
        return result
    }

    /**
     * Returns true only when a job was still registered for the source. Removing the entry here
     * also leaves the job's own finally block nothing to remove.
     */
    override fun cancelUpload(source: Attachment.Source): Boolean =
        uploads.remove(source)?.let { it.cancel(); true } ?: false
}
