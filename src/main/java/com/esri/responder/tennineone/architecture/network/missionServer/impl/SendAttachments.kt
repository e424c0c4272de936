/*
 * Uploads a feature's attachment files and then reconciles the local data with what the server
 * returned. The uploader's flow is collected. On a Result emission, the local attachment rows are
 * replaced by the server's rows, and the new ids are merged into the Message, Task or Report. An
 * attachment message is then sent over the websocket, and the caller's continuation is resumed
 * with the aggregate. On an Error emission, the continuation is resumed with the untouched item
 * and the attachment error. Progress emissions do nothing.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package com.esri.responder.tennineone.architecture.network.missionServer.impl

import android.util.Log
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment.Companion.unSourcedId
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.network.arcgis.entity.TransferResult
import com.esri.responder.tennineone.architecture.network.arcgis.fromLayerObjectIdToObjectId
import com.esri.responder.tennineone.architecture.network.arcgis.toServerMessage
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessage
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.common.util.getServerAttachmentsSet
import com.esri.responder.tennineone.common.util.logError
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.WebSocket
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * The function is inline with a reified T, so emit can branch on T::class. Only Message, Task and
 * Report are handled; any other T throws IllegalArgumentException from inside emit, after the
 * database has already been updated.
 */
private suspend inline fun <reified T : Any> MissionServer.sendAttachments(
  uploader: ResponderFileTransferMediator.AttachmentUploader,
  filePaths: Set<String>,
  localAttachments: Set<Attachment>,
  missionId: String,
  source: Attachment.Source,
  resultItem: T,
  serverMessage: ServerMessage,
  sourceLayerUrl: String,
  serverMessageResult: ServerMessage,
  webSocket: WebSocket,
  cont: Continuation<MissionServer.AggregateServerMessageResult<T>>
) {
  // collect suspends until the upload flow completes, so this function returns only after every
  // emission has been handled.
  uploader.upload(missionId, source, filePaths)
    .collect(object : FlowCollector<TransferResult<Set<Attachment>>> {

      override suspend fun emit(value: TransferResult<Set<Attachment>>) {
        when (value) {
          is TransferResult.Result -> {
            val serverAttachmentsSet =
              value.result

            // Replace the local attachments with the ones returned by the server
            db.attachmentDao.deleteByIds(localAttachments.map { attachment ->
              attachment.unSourcedId
            }.toSet())
            // The delete runs first and works on unsourced ids, so local placeholders that the
            // server returned under a new id do not remain as stale rows next to the server
            // copies.
            db.attachmentDao.insertOrReplace(serverAttachmentsSet.toList())

            val resultItemWithAttachments: T
            // This id is taken from the item's layer object id and identifies the feature in the
            // outgoing attachment message.
            val resultObjectId: Long
            when (T::class) {
              Message::class -> {
                resultItem as Message
                resultObjectId = resultItem.id.fromLayerObjectIdToObjectId()
                resultItemWithAttachments = resultItem.run {
                  // The item's existing server attachment ids are kept and the new ids are added
                  // to them. Because the result is a set, duplicates collapse: existing {a} plus
                  // uploaded {a, b} gives {a, b}.
                  val currentAttachments =
                    attachments.getServerAttachmentsSet().toMutableSet()
                  currentAttachments.addAll(serverAttachmentsSet.map { it.unSourcedId }.toSet())
                  // This unchecked cast holds because the branch only runs when T::class equals
                  // this type.
                  copy(
                    attachments = currentAttachments
                  ) as T
                }
              }
              Task::class -> {
                resultItem as Task
                resultObjectId = resultItem.id.fromLayerObjectIdToObjectId()
                resultItemWithAttachments = resultItem.run {
                  val currentAttachments = attachments.getServerAttachmentsSet().toMutableSet()
                  currentAttachments.addAll(serverAttachmentsSet.map { it.unSourcedId }.toSet())
                  copy(
                    attachments = currentAttachments
                  ) as T
                }
              }
              Report::class -> {
                resultItem as Report
                resultObjectId = resultItem.id.fromLayerObjectIdToObjectId()
                resultItemWithAttachments = resultItem.run {
                  val currentAttachments =
                    attachments.getServerAttachmentsSet().toMutableSet()
                  currentAttachments.addAll(serverAttachmentsSet.map { it.unSourcedId }.toSet())
                  copy(
                    attachments = currentAttachments
                  ) as T
                }
              }
              else -> throw IllegalArgumentException(
                "${T::class.java.simpleName} is not a supported feature type"
              )
            }

            // Send the message with the attachments added, now set with their server id
            runCatching {
              // Wrapping the send in runCatching means a failure to build or send the message is
              // only logged, and the continuation below is still resumed.
              val serverMessageFromServerAttachments = serverAttachmentsSet.toServerMessage(
                serverMessage.senderUserName,
                missionId,
                resultObjectId,
                sourceLayerUrl
              )
              Log.d(
                "MissionServer",
                "Send • Attachment • Count == ${serverAttachmentsSet.size}"
              )
              // This websocket message is separate from serverMessage and serverMessageResult. It
              // carries only the uploaded attachments, tagged with the sender's user name.
              send(
                webSocket = webSocket,
                message = serverMessageFromServerAttachments
              )
            }.onFailure { it.logError() }

            // Notify the app
            cont.resume(
              MissionServer.AggregateServerMessageResult(
                result = resultItemWithAttachments,
                uploadedAttachments = serverAttachmentsSet,
                dataError = serverMessageResult.error
              )
            )
          }
          is TransferResult.Error -> {
            // Notify the app
            cont.resume(
              MissionServer.AggregateServerMessageResult(
                result = resultItem,
                dataError = serverMessageResult.error,
                attachmentError = value.error
              )
            )
          }
          is TransferResult.Progress -> {}
        }
      }
    })
}
