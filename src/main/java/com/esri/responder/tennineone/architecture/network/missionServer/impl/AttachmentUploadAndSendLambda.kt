/*
 * Runs an attachment upload for one mission feature and passes the outcome to a waiting coroutine.
 * The constructor holds all the state the collector reads later, including the continuation to
 * resume, the socket to send on and the item to update. Calling invoke starts the work.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessage
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import kotlin.coroutines.Continuation
import okhttp3.WebSocket

/**
 * Uploads the given files and forwards every transfer update to [AttachmentUploadCollector].
 */
internal class AttachmentUploadAndSendLambda(
    val uploader: ResponderFileTransferMediator.AttachmentUploader,
    val filePaths: Set<String>,
    val cont: Continuation<Any>,
    val server: MissionServer,
    val socket: WebSocket,
    val localAttachments: Set<Attachment>,
    val missionId: String,
    val source: Attachment.Source,
    val resultItem: Any,
    val serverMessage: ServerMessage,
    val sourceLayerUrl: String,
    val serverMessageResult: ServerMessage
) {
    suspend operator fun invoke() {
        // Each emitted transfer update goes to a new collector bound to this object, and collect
        // returns only when the upload flow completes.
        uploader.upload(missionId, source, filePaths).collect(AttachmentUploadCollector(this))
    }
}
