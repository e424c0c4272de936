/*
 * Merges attachment updates from the mission server into locally stored chat messages, reports or
 * tasks. The payload is turned into attachment entities, the layer URL decides which record type
 * is meant, and the record is found by its layer-scoped object id. The attachments are stored
 * first, then the record is rewritten with its old attachment ids plus the new ones. Only the chat
 * branch emits the updated record; reports and tasks are just saved.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import android.util.Log
import com.esri.responder.tennineone.architecture.database.entity.arcgis.ArcGISData
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.network.arcgis.getAttachments
import com.esri.responder.tennineone.architecture.network.arcgis.objectIdToLayerObjectId
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessageType
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.AttachmentMessageData
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.emitWithContext

private const val TAG = "MissionServer"

/**
 * The json argument is used only in the error log for unsupported feature types.
 */
internal suspend fun MissionServer.processAttachmentUpdate(
    source: Attachment.Source,
    layerUrl: String,
    properties: AttachmentMessageData.Properties,
    data: AttachmentMessageData,
    arcGISData: ArcGISData,
    json: String
) {
    val attachments = data.getAttachments(arcGISData.missionId, source)

    // An update that yields no attachments does nothing at all: no lookup, no log.
    if (attachments.isNotEmpty()) {
        // Records keep unsourced ids, and the set drops duplicates within one update.
        val attachmentIds = attachments.map { Attachment.getUnSourcedId(it) }.toSet()
        val serverMessageType = arcGISData.featureLayerInfo.getServerMessageType(layerUrl)
        when (serverMessageType) {
            ServerMessageType.CHAT -> {
                val localId = properties.featureObjectId.objectIdToLayerObjectId(layerUrl)
                val message: Message? = db.messageDao.getById(localId)

                if (message != null) {
                    Log.d(
                        TAG,
                        "Received: Attachment Update • Message (${message.id} • ${attachmentIds.size}"
                    )

                    // Attachments are saved before the record that points to them.
                    db.attachmentDao.insertOrReplace(attachments)

                    // Union of old and new ids: with {1, 2} stored and {2, 3} received, the record
                    // ends up with {1, 2, 3}, so a repeated update changes nothing.
                    val newMessage = message.copy(attachments = message.attachments.toMutableSet().apply {
                        addAll(attachmentIds)
                    })

                    db.messageDao.insertOrReplace(newMessage)

                    // Only chat updates reach receivedMessages collectors, and they get the merged
                    // copy.
                    receivedMessages.emitWithContext(newMessage, CoroutineDispatchers.NETWORK)
                } else {
                    Log.d(TAG, "Received: Attachment Update • Message • Error Unknown Id: $localId")
                }
            }
            ServerMessageType.REPORT -> {
                val localId = properties.featureObjectId.objectIdToLayerObjectId(layerUrl)
                val report: Report? = db.reportDao.getById(localId)

                // An unknown report id is dropped without a log, unlike the chat branch.
                if (report != null) {
                    Log.d(TAG, "Received: Attachment Update • Report • ${attachmentIds.size}")

                    db.attachmentDao.insertOrReplace(attachments)

                    val newReport = report.copy(attachments = report.attachments.toMutableSet().apply {
                        addAll(attachmentIds)
                    })

                    db.reportDao.insertOrReplace(newReport)
                }
            }
            ServerMessageType.TASK -> {
                val localId = properties.featureObjectId.objectIdToLayerObjectId(layerUrl)
                val task: Task? = db.taskDao.getById(localId)

                // An unknown task id is dropped silently as well.
                if (task != null) {
                    Log.d(TAG, "Received: Attachment Update • Task • ${attachmentIds.size}")

                    db.attachmentDao.insertOrReplace(attachments)

                    val newTask = task.copy(attachments = task.attachments.toMutableSet().apply {
                        addAll(attachmentIds)
                    })

                    db.taskDao.insertOrReplace(newTask)
                }
            }
            else -> Log.e(
                TAG,
                "onMessage: Attachments not supported ${serverMessageType.name} Feature Type \n$json"
            )
        }
    }
}
