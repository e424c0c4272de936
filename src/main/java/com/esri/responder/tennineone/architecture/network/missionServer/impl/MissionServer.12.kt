package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.database.entity.arcgis.ArcGISData
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.LocationTrack
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.network.arcgis.serverMessageGson
import com.esri.responder.tennineone.architecture.network.arcgis.toLocationTrack
import com.esri.responder.tennineone.architecture.network.arcgis.toMessage
import com.esri.responder.tennineone.architecture.network.arcgis.toReport
import com.esri.responder.tennineone.architecture.network.arcgis.toTask
import com.esri.responder.tennineone.architecture.network.missionServer.MissionServerMediator
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessage
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessageType
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.AttachmentMessageData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.AuthorizationData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.ChatMessageData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.LocationTrackData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.MissionUpdate
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.PresenceData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.ReportData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.ServerData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.SubscriptionData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.TaskData
import com.esri.responder.tennineone.common.coroutine.createNetworkCoroutineScope
import com.esri.responder.tennineone.common.util.attachmentSource
import com.esri.responder.tennineone.common.util.getLocalAttachments
import com.esri.responder.tennineone.common.util.getServerAttachmentsSet

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.launch
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class MissionServer : WebSocketListener(), MissionServerMediator {

    /**
     * Sends one feature over this socket, then uploads any local attachments and sends the feature
     * again so that it names the uploaded files. The returned result holds the latest item, the
     * error from the last send, and a cause when the attachment step could not finish.
     */
    private suspend inline fun <reified T : Any> WebSocket.send(sourceItem: T, sourceLayerUrl: String, arcGISData: ArcGISData, serverMessage: ServerMessage, isCreateItem: Boolean, reportForm: ReportForm?): AggregateServerMessageResult<T> {
        val missionId = serverMessage.resourceId

        // A message already stored on the server is not sent again. Only its attachments are
        // handled.
        if (sourceItem is Message && sourceItem.isMessageStoredOnServer) {
            return sendAttachments(sourceItem, missionId, serverMessage, sourceLayerUrl) as AggregateServerMessageResult<T>
        }

        // The feature goes out before any upload, so a failed create can be caught below before
        // files are uploaded for an item that does not exist.
        val featureData = send(serverMessage)
        val localAttachments: Set<Attachment>
        val source: Attachment.Source
        val feature = when (T::class) {
            Message::class -> {
                sourceItem as Message
                sourceItem.run {
                    // On a send error the local item is kept unchanged, so the caller still gets
                    // its own data back.
                    val sentSourceItem = if (featureData.hasError()) {
                        sourceItem
                    } else {
                        when (Message::class) {
                            LocationTrack::class -> {
                                featureData.parseData<LocationTrackData>().run {
                                    toLocationTrack(this, arcGISData)
                                } as Message
                            }
                            Message::class -> {
                                featureData.parseData<ChatMessageData>().run {
                                    toMessage(this, arcGISData)
                                }
                            }
                            Task::class -> {
                                featureData.parseData<TaskData>().run {
                                    toTask(this, arcGISData)
                                } as Message
                            }
                            Report::class -> {
                                reportForm?.run {
                                    featureData.parseData<ReportData>().run {
                                        toReport(this, arcGISData, reportForm)
                                    } as Message
                                } ?: throw IllegalArgumentException("${Message::class.java.simpleName} requires a reportForm")
                            }
                            else -> throw IllegalArgumentException("${Message::class.java.simpleName} is not a supported feature type")
                        } .run {
                            // The parsed reply's attachments are replaced by the set built from
                            // the source item's attachments.
                            copy(
                                attachments = getServerAttachmentsSet(sourceItem.attachments)
                            )
                        }
                    }

                    // Inside run the receiver is sourceItem, so local attachments are read from
                    // the item as it was passed in, not from the parsed server reply.
                    localAttachments = getLocalAttachments(db, attachments)
                    // Every uploaded attachment is given this one source, taken from the sent
                    // item.
                    source = attachmentSource(sentSourceItem)
                    sentSourceItem as T
                }
            }
            Task::class -> {
                sourceItem as Task
                sourceItem.run {

                    // On a send error the local item is kept unchanged, so the caller still gets
                    // its own data back.
                    val sentSourceItem = if (featureData.hasError()) {
                        sourceItem
                    } else {
                        when (Task::class) {
                            LocationTrack::class -> {
                                featureData.parseData<LocationTrackData>().run {
                                    toLocationTrack(this, arcGISData)
                                } as Task
                            }
                            Message::class -> {
                                featureData.parseData<ChatMessageData>().run {
                                    toMessage(this, arcGISData)
                                } as Task
                            }
                            Task::class -> {
                                featureData.parseData<TaskData>().run {
                                    toTask(this, arcGISData)
                                }
                            }
                            Report::class -> {
                                reportForm?.run {
                                    featureData.parseData<ReportData>().run {
                                        toReport(this, arcGISData, reportForm)
                                    } as Task
                                } ?: throw IllegalArgumentException("${Task::class.java.simpleName} requires a reportForm")
                            }
                            else -> throw IllegalArgumentException("${Task::class.java.simpleName} is not a supported feature type")
                        } .run {
                            copy(
                                attachments = getServerAttachmentsSet(sourceItem.attachments)
                            )
                        }
                    }

                    localAttachments = getLocalAttachments(db, attachments)
                    source = attachmentSource(sentSourceItem)
                    sentSourceItem as T
                }
            }
            Report::class -> {
                sourceItem as Report
                sourceItem.run {

                    // On a send error the local item is kept unchanged, so the caller still gets
                    // its own data back.
                    val sentSourceItem = if (featureData.hasError()) {
                        sourceItem
                    } else {
                        when (Report::class) {
                            LocationTrack::class -> {
                                featureData.parseData<LocationTrackData>().run {
                                    toLocationTrack(this, arcGISData)
                                } as Report
                            }
                            Message::class -> {
                                featureData.parseData<ChatMessageData>().run {
                                    toMessage(this, arcGISData)
                                } as Report
                            }
                            Task::class -> {
                                featureData.parseData<TaskData>().run {
                                    toTask(this, arcGISData)
                                } as Report
                            }
                            Report::class -> {
                                reportForm?.run {
                                    featureData.parseData<ReportData>().run {
                                        toReport(this, arcGISData, reportForm)
                                    }
                                } ?: throw IllegalArgumentException("${Report::class.java.simpleName} requires a reportForm")
                            }
                            else -> throw IllegalArgumentException("${Report::class.java.simpleName} is not a supported feature type")
                        } .run {
                            copy(
                                attachments = getServerAttachmentsSet(sourceItem.attachments)
                            )
                        }
                    }

                    localAttachments = getLocalAttachments(db, attachments)
                    source = attachmentSource(sentSourceItem)
                    sentSourceItem as T
                }
            }
            else -> throw IllegalArgumentException("${T::class.java.simpleName} is not a supported feature type")
        }

        // With no local attachments the first send's outcome is the whole result.
        return if (localAttachments.isEmpty()) {
            AggregateServerMessageResult(
                sourceItem = feature,
                error = featureData.error
            )
        } else {

            // A failed create leaves no server item to attach files to, so no upload is tried. A
            // failed update still goes on to upload.
            if (featureData.hasError() && isCreateItem) {
                AggregateServerMessageResult(
                    sourceItem = feature,
                    error = featureData.error,
                    cause = IllegalStateException("Couldn't create item to add attachments too")
                )
            } else {

                val attachmentFileUploader = fileTransferMediator.attachmentFileUploader
                // Each local attachment must have a Local source, or this cast throws. Equal paths
                // collapse into a single upload.
                val localAttachmentFilePaths = localAttachments.map { attachment ->
                    (attachment.source as Attachment.Source.Local).filePath
                }.toSet()

                // Bridges the uploader's callback and the second send back to this suspend
                // function. The continuation is resumed once, after both steps finish.
                suspendCoroutine<AggregateServerMessageResult<T>> { continuation ->
                    val scope = createNetworkCoroutineScope()
                    scope.launch {

                        // upload attachments
                        val serverAttachments = suspendCoroutine<Set<Attachment>?> { continuation ->
                            attachmentFileUploader.uploadAttachments(
                                missionResourceId = missionId,
                                filePaths = localAttachmentFilePaths,
                                completion = { uploadConfirmations, fileTransferError ->
                                    val serverAttachments = localAttachments.mapIndexed { i, attachment ->
                                        Attachment(
                                            localId = attachment.localId,
                                            contentType = attachment.contentType,
                                            size = attachment.size,
                                            created = attachment.created,
                                            updated = attachment.updated,
                                            source = source,
                                            name = uploadConfirmations[i].name
                                        )
                                    }.toSet()
                                    continuation.resume(serverAttachments)
                                }
                            )
                        }

                        // The uploaded set replaces the item's attachments. The item's own set is
                        // kept only if the upload yields null.
                        val f = feature.run {
                            when (T::class) {
                                Message::class -> {
                                    feature as Message
                                    feature.copy(
                                        attachments = serverAttachments ?: feature.attachments
                                    ) as T
                                }
                                Task::class -> {
                                    feature as Task
                                    feature.copy(
                                        attachments = serverAttachments ?: feature.attachments
                                    ) as T
                                }
                                Report::class -> {
                                    feature as Report
                                    feature.copy(
                                        attachments = serverAttachments ?: feature.attachments
                                    ) as T
                                }
                                else -> throw IllegalArgumentException("${T::class.java.simpleName} is not a supported feature type")
                            }
                        }

                        // send again to update with server's attachments
                        val serverAttachmentsMessage = when (f) {
                            is Message -> convertFeatureToServerMessage(f)
                            is Task -> convertFeatureToServerMessage(f)
                            is Report -> convertFeatureToServerMessage(f)
                            else -> null
                        }?.run {
                            // The second send on the same socket carries the server-side
                            // attachment names.
                            this@send.send(
                                message = this
                            )
                        }
                        // A null here means the item could not be turned into a ServerMessage, so
                        // nothing was resent. An error on the resend becomes the cause.
                        val cause = if (serverAttachmentsMessage == null) {
                            IllegalArgumentException("Can't convert feature of type ${f::class.java} to ${ServerMessage::class.java.simpleName}")
                        } else {
                            if (serverAttachmentsMessage.hasError()) {
                                IllegalStateException("Tried to add attachments to an existing ${Message::class.java.simpleName} with errorMessage: ${serverAttachmentsMessage.error}")
                            } else {
                                null
                            }
                        }

                        // error is taken from the second send only. An error from the first send
                        // is not carried into this result.
                        continuation.resume(
                            AggregateServerMessageResult(
                                sourceItem = f,
                                error = serverAttachmentsMessage?.error,
                                cause = cause
                            )
                        )
                    }
                }
            }
        }
    }

    // Reads the payload class that belongs to the message type and casts it to [R].
    private inline fun <reified R> ServerMessage.parseData(): R = runCatching {
        // The message type alone picks the payload class. If R does not match that class, the cast
        // throws, for example asking a CHAT message for TaskData. Gson parse failures and cast
        // failures both reach the caller through getOrThrow.
        when (type) {
            ServerMessageType.SUBSCRIPTION -> serverMessageGson.fromJson(dataJson, SubscriptionData::class.java) as R
            ServerMessageType.CHAT -> serverMessageGson.fromJson(dataJson, ChatMessageData::class.java) as R
            ServerMessageType.ATTACHMENT -> serverMessageGson.fromJson(dataJson, AttachmentMessageData::class.java) as R
            ServerMessageType.REPORT -> serverMessageGson.fromJson(dataJson, ReportData::class.java) as R
            ServerMessageType.TASK -> serverMessageGson.fromJson(dataJson, TaskData::class.java) as R
            ServerMessageType.TRACK -> serverMessageGson.fromJson(dataJson, LocationTrackData::class.java) as R
            ServerMessageType.INFO -> serverMessageGson.fromJson(dataJson, MissionUpdate::class.java) as R
            ServerMessageType.SERVER -> serverMessageGson.fromJson(dataJson, ServerData::class.java) as R
            ServerMessageType.AUTHORIZATION -> serverMessageGson.fromJson(dataJson, AuthorizationData::class.java) as R
            ServerMessageType.PRESENCE -> serverMessageGson.fromJson(dataJson, PresenceData::class.java) as R
            // UNKNOWN payloads are not parsed, so R must be the type of dataJson itself.
            ServerMessageType.UNKNOWN -> dataJson as R
        }
    }.getOrThrow()
}
