package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessage
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import kotlin.coroutines.Continuation
import okhttp3.WebSocket

/**
 * Holds everything the upload callback needs. The collector uses these fields to update the
 * database, notify the server and resume cont.
 */
class SendAttachmentsLambda(
    val uploader: ResponderFileTransferMediator.AttachmentUploader,
    val filePaths: Set<String>,
    val cont: Continuation<MissionServer.AggregateServerMessageResult<Any?>>,
    val server: MissionServer,
    val socket: WebSocket,
    val localAttachments: Set<Attachment>,
    val missionId: String,
    val source: Attachment.Source,
    val resultItem: Any?,
    val serverMessage: ServerMessage,
    val sourceLayerUrl: String,
    val serverMessageResult: ServerMessage
) {

    /**
     * Suspends until the upload flow ends. Only the collector resumes cont, on an Error or Result
     * emission.
     */
    suspend operator fun invoke() {
        uploader.upload(missionId, source, filePaths).collect(SendAttachmentsCollector(this))
    }
}
