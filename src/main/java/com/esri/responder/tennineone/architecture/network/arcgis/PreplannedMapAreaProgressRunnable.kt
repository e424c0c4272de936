/*
 * Runnable that, each time it runs, reads a preplanned offline map download job's progress and
 * pushes it into a shared flow as TransferResult.Progress on the network dispatcher.
 */
package com.esri.responder.tennineone.architecture.network.arcgis

import com.esri.arcgisruntime.tasks.offlinemap.DownloadPreplannedOfflineMapJob
import com.esri.responder.tennineone.architecture.network.arcgis.entity.TransferResult
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import kotlinx.coroutines.flow.MutableSharedFlow

internal class PreplannedMapAreaProgressRunnable(
    private val job: DownloadPreplannedOfflineMapJob,
    private val downloadFlow: MutableSharedFlow<TransferResult<String>>
) : Runnable {
    override fun run() {
        // At 100 nothing is emitted, so this runnable never reports a finished job; 99 is the
        // highest value it sends.
        if (job.progress < 100) {
            updateProgress(job.progress)
        }
    }

    private fun updateProgress(progress: Int) =
        downloadFlow.emitWithContext(
            TransferResult.Progress(progress),
            CoroutineDispatchers.NETWORK
        )
}
