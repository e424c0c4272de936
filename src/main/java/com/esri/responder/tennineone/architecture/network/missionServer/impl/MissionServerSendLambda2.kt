/*
 * Holds the values that one mission-server send step needs. When invoked, it uploads the given
 * file paths for the mission and source, and passes the uploader's results to a collector built
 * from this object.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessage
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import okhttp3.WebSocket
import kotlin.coroutines.Continuation

/**
 * The collector receives this instance, so every constructor value stays reachable while upload
 * results arrive.
 */
internal class MissionServerSendLambda2(
  val uploader: ResponderFileTransferMediator.AttachmentUploader,
  val filePaths: Set<String>,
  val cont: Continuation<Any?>,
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
   * Suspends until collection of the upload ends; here only missionId, source and filePaths are
   * read.
   */
  suspend operator fun invoke() {
    // Upload the files and hand each transfer result to the collector.
    uploader.upload(missionId, source, filePaths)
      .collect(MissionServerSendLambda2Collector(this))
  }
}
