/*
 * Downloads remote content into local files: group, portal item and user thumbnails, portal item
 * data, feature attachments, and renderer symbol swatches drawn as PNG images. Each public method
 * returns a cold Flow, so nothing happens until it is collected. Each run emits Progress 0 and 50,
 * then Progress 100, then a Result carrying the path it wrote. A failure at any step is caught and
 * emitted as an Error, so collectors see an Error rather than an exception. The only shared state
 * is the companion's HTTP client, which all instances use.
 */
package com.esri.responder.tennineone.architecture.network.arcgis

import android.graphics.Bitmap
import android.graphics.Color
import com.esri.arcgisruntime.data.ArcGISFeature
import com.esri.responder.tennineone.architecture.database.entity.arcgis.FeatureLayerInfo
import com.esri.responder.tennineone.architecture.network.arcgis.entity.TransferResult
import com.esri.responder.tennineone.common.util.await
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

typealias FilePath = String

class ArcGISFileTransfer {

    /**
     * The thumbnail comes back as one byte array, so it is held in memory and written in a single
     * call rather than streamed.
     */
    fun downloadGroupThumbnail(groupId: String, downloadFilePath: String): Flow<TransferResult<FilePath>> = flow {
        emit(TransferResult.Progress(0))

        val portalGroup = SyncedPortal.portalGroup(groupId)
        emit(TransferResult.Progress(50))

        val thumbnail = portalGroup.fetchThumbnailAsync().await()

        // The stream is closed even when the write throws; the exception still reaches catch, so a
        // collector can receive Progress(50) followed by an Error.
        FileOutputStream(downloadFilePath).use { outputStream ->
            outputStream.write(thumbnail)
        }
        emit(TransferResult.Progress(100))

        // The path is emitted only after the stream has closed, so the file is complete when
        // collectors receive it.
        emit(TransferResult.Result(downloadFilePath))
    }.catch { error ->
        emit(
            TransferResult.Error(
                message = error.localizedMessage ?: "",
                error = Exception(error)
            )
        )
    }

    /**
     * Each transfer runs in the job that collects its flow, and cancelling that job stops it: no
     * other state is held for [downloadId].
     */
    fun cancelDownload(downloadId: String) = Unit

    /**
     * A portal item's thumbnail written to [downloadFilePath].
     */
    fun downloadPortalItemThumbnail(itemId: String, downloadFilePath: String): Flow<TransferResult<FilePath>> = channelFlow {
        // A channel takes the helper's emissions from its IO context, which a plain flow refuses.
        object : FlowCollector<TransferResult<FilePath>> {
            /**
             * send suspends while the channel's buffer is full, which holds back the helper until
             * the collector catches up.
             */
            override suspend fun emit(value: TransferResult<FilePath>) = send(value)
        }.downloadPortalItemThumbnailFile(itemId, downloadFilePath)
    }.catch { emitPortalItemThumbnailError(it) }

    /**
     * A portal item's data (its file) written to [downloadFilePath].
     */
    fun downloadPortalItemFile(itemId: String, downloadFilePath: String): Flow<TransferResult<FilePath>> = flow {
        emit(TransferResult.Progress(0))
        val item = SyncedPortal.portalItem(itemId)
        emit(TransferResult.Progress(50))
        // writeTo closes both the data stream and the file, including when the copy fails.
        item.fetchDataAsync().await().writeTo(downloadFilePath)
        emit(TransferResult.Progress(100))
        emit(TransferResult.Result(downloadFilePath))
    }.catch { emitPortalItemFileError(it) }

    /**
     * Attachment [attachmentId] of the feature with object id [featureObjectId] in the layer, written
     * to [destinationFilePath].
     */
    fun downloadLayerAttachmentFile(
        featureObjectId: String,
        attachmentId: Long,
        layerInfo: FeatureLayerInfo.LayerInfo,
        destinationFilePath: String
    ): Flow<TransferResult<FilePath>> = flow {
        emit(TransferResult.Progress(0))
        // featureObjectId is placed straight into the where clause, and the first value of the
        // returned pair is ignored.
        val (_, features) = layerInfo.queryFeatures("${layerInfo.featureIdFieldName} = $featureObjectId")
        // first() throws when no feature matches, and the cast throws for a feature that is not an
        // ArcGISFeature; both end as an Error emitted before Progress(50).
        val attachment = (features.first() as ArcGISFeature).fetchAttachmentsAsync().await()
            .first { it.id == attachmentId }
        emit(TransferResult.Progress(50))
        attachment.fetchDataAsync().await().writeTo(destinationFilePath)
        emit(TransferResult.Progress(100))
        emit(TransferResult.Result(destinationFilePath))
    }.catch { error ->
        emit(TransferResult.Error(error.localizedMessage ?: "", Exception(error)))
    }

    /**
     * The thumbnail of an attachment: the attachment itself, written to [destinationFilePath].
     */
    fun downloadLayerAttachmentThumbnail(
        featureGlobalId: String,
        attachmentId: Long,
        layerInfo: FeatureLayerInfo.LayerInfo,
        destinationFilePath: String
    ): Flow<TransferResult<FilePath>> =
        downloadLayerAttachmentFile(featureGlobalId, attachmentId, layerInfo, destinationFilePath)

    /**
     * The swatch of the layer renderer's symbol for [symbolFieldValue], written as a PNG image.
     */
    fun downloadLayerSymbolThumbnail(
        layerInfo: FeatureLayerInfo.LayerInfo,
        destinationFilePath: String,
        symbolFieldValue: Any?
    ): Flow<TransferResult<FilePath>> = flow {
        emit(TransferResult.Progress(0))
        val symbol = layerInfo.getSymbol(symbolFieldValue)
        emit(TransferResult.Progress(50))
        // The swatch is SWATCH_SIZE pixels square, at scale 1 on a transparent background, so the
        // PNG keeps its alpha.
        val bitmap = symbol.createSwatchAsync(SWATCH_SIZE, SWATCH_SIZE, 1f, Color.TRANSPARENT, null).await()
        // PNG is lossless, so Android ignores the quality value of 100 for this format.
        FileOutputStream(destinationFilePath).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        emit(TransferResult.Progress(100))
        emit(TransferResult.Result(destinationFilePath))
    }.catch { error ->
        emit(TransferResult.Error(error.localizedMessage ?: "", Exception(error)))
    }

    /**
     * A portal user's thumbnail (the one the user's description names) written to [downloadFilePath].
     */
    fun downloadUserThumbnail(userName: String, downloadFilePath: String): Flow<TransferResult<FilePath>> = flow {
        emit(TransferResult.Progress(0))
        val userUrl = "${SyncedPortal.uri}/sharing/rest/community/users/$userName"
        // optString returns an empty string when the field is absent, so a missing thumbnail is
        // rejected on the next line, before Progress(50).
        val thumbnail = JSONObject(SyncedPortal.sendRequestAsync("$userUrl?f=json").await()).optString("thumbnail")
        if (thumbnail.isEmpty()) throw Exception("$userName has no thumbnail")
        emit(TransferResult.Progress(50))
        // The token travels as a query parameter that HttpUrl encodes, and toHttpUrl throws on a
        // malformed URL, which ends as an Error.
        val url = "$userUrl/info/$thumbnail".toHttpUrl().newBuilder()
            .addQueryParameter("token", SyncedPortal.credential.token).build()
        // execute() blocks the collecting thread until the response arrives, and use closes the
        // response when the block ends.
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw Exception("HTTP ${response.code} for $userName's thumbnail")
            response.body!!.byteStream().writeTo(downloadFilePath)
        }
        emit(TransferResult.Progress(100))
        emit(TransferResult.Result(downloadFilePath))
    }.catch { error ->
        emit(TransferResult.Error(error.localizedMessage ?: "", Exception(error)))
    }

    /**
     * File.outputStream() replaces any existing file, and copyTo streams through a buffer, so a
     * large input is never held in memory whole.
     */
    private fun InputStream.writeTo(filePath: String) = use { input ->
        File(filePath).outputStream().use { input.copyTo(it) }
    }

    private companion object {
        const val SWATCH_SIZE = 64
        /**
         * Lives in the companion, so every instance and every call shares one client and its
         * connection pool.
         */
        val client = OkHttpClient()
    }
}
