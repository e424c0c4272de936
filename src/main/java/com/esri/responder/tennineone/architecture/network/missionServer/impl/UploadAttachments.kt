/*
 * Uploads a mission's attachment files and routes each result the upload flow emits to an
 * UploadCollector built around this object. The constructor bundles the continuation awaiting the
 * transfer result with server, socket and message context, while run passes only the mission id,
 * source and file paths to the uploader.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.network.arcgis.entity.TransferResult
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessage
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import okhttp3.WebSocket
import kotlin.coroutines.Continuation

class UploadAttachments(
    private val uploader: ResponderFileTransferMediator.AttachmentUploader,
    private val filePaths: Set<String>,
    private val cont: Continuation<TransferResult<Set<Attachment>>>,
    private val server: MissionServer,
    private val socket: WebSocket,
    private val localAttachments: Set<Attachment>,
    private val missionId: String,
    private val source: Attachment.Source,
    private val resultItem: Any?,
    private val serverMessage: ServerMessage,
    private val sourceLayerUrl: String,
    private val serverMessageResult: ServerMessage
) {
    /**
     * Uploads the files and collects the upload results.
     */
    suspend fun run() {
        // Suspends until the upload flow completes or fails; a failure propagates out of run.
        uploader.upload(missionId, source, filePaths).collect(UploadCollector(this))
    }
}
