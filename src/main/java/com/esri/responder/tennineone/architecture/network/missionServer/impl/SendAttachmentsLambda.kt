@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.network.arcgis.entity.TransferResult
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessage
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.transformWhile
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
     * The item as a chat message, for the collectors that handle messages only.
     */
    val originalMessage: Message
        get() = resultItem as Message

    /**
     * Suspends until the upload flow ends. Only the collector resumes cont, on an Error or Result
     * emission. The uploader hands back a StateFlow, which never completes, so collection stops
     * after the first Result or Error.
     */
    suspend operator fun invoke() {
        uploader.upload(missionId, source, filePaths)
            .transformWhile { emit(it); it is TransferResult.Progress }
            .collect(SendAttachmentsCollector(this))
    }
}
