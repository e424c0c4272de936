package com.esri.responder.tennineone.architecture.database.entity.common

import com.esri.responder.tennineone.architecture.mvi.TransientValue
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.emptyFlow

/**
 * Where a downloadable file stands. A failed or unsupported download leaves the file available to
 * download again, so those two states are kinds of DOWNLOAD_AVAILABLE.
 */
sealed class DownloadState {
    /** Not on the device; [error] tells why the last attempt failed, if it did. */
    open class DOWNLOAD_AVAILABLE(val error: TransientValue<String>? = null) : DownloadState()

    /** Being downloaded; [progressObservable] gives the percentage done. */
    class DOWNLOADING(val progressObservable: Flow<Int>, val fileUrl: Flow<String> = emptyFlow()) : DownloadState() {
        class Progress(val percent: Int)

        /** The percentages as a channel, for a consumer that reads each value once. */
        val progress: ReceiveChannel<Progress>
            get() = GlobalScope.produce { progressObservable.collect { send(Progress(it)) } }
    }

    class DOWNLOADED(val filePath: String) : DownloadState()

    /** On the device at [filePath], with a newer version on the server. */
    class UPDATE_AVAILABLE(val filePath: String) : DownloadState()

    class DOWNLOAD_FAILED(val throwable: Throwable?) : DOWNLOAD_AVAILABLE(
        TransientValue(TransientValue.Type.SingleRetrieval, throwable?.message ?: "Download failed")
    )

    object UNSUPPORTED : DOWNLOAD_AVAILABLE()
}
