package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessage
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator

import kotlinx.coroutines.CancellableContinuation

import okhttp3.WebSocket

/** Uploads the attachment files and hands every transfer update to [AttachmentFlowCollector]. */
internal class SendAttachmentsLambda(
    val uploader: ResponderFileTransferMediator.AttachmentUploader,
    val source: Attachment.Source,
    val filePaths: Set<String>,
    val localAttachments: Set<Attachment>,
    val cont: CancellableContinuation<MissionServer.AggregateServerMessageResult<Message>>,
    val server: MissionServer,
    val socket: WebSocket,
    val originalMessage: Message,
    val missionId: String,
    val serverMessage: ServerMessage,
    val sourceLayerUrl: String,
) {
    /**
     * Returns only once the upload flow completes.
     */
    suspend operator fun invoke() {
        // Each update goes to AttachmentFlowCollector, which resumes cont on a Result or an Error.
        // The caller awaiting cont gets its answer there, not from this call.
        uploader.upload(missionId, source, filePaths).collect(AttachmentFlowCollector(this))
    }
}
