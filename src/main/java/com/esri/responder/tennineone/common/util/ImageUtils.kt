package com.esri.responder.tennineone.common.util

import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * Waits until the download state exposes a file path. Resumes with null when the
 * download reports an error.
 */
suspend fun tryLoadFilePath(downloadStateFlow: StateFlow<DownloadState>, timeout: Long): String? {
    // The collector job is cancelled together with the wait, so it cannot outlive this call.
    return suspendCoroutineWithTimeout<String?>(timeout) { cont ->
        var job: Job? = null
        // Collection runs on the main thread, and a StateFlow never completes, so the collector
        // keeps running until it is cancelled.
        job = GlobalScope.launch(Dispatchers.Main) {
            downloadStateFlow.collect { downloadState ->
                when (downloadState) {
                    is DownloadState.DOWNLOADED -> {
                        // A StateFlow replays its current value and can emit again after the
                        // resume. Resuming twice throws, so once the wait has completed, later
                        // states cancel the collector instead.
                        if (!cont.isCompleted) {
                            cont.resume(downloadState.filePath)
                        } else {
                            job?.cancel()
                        }
                    }
                    is DownloadState.UPDATE_AVAILABLE -> {
                        if (!cont.isCompleted) {
                            cont.resume(downloadState.filePath)
                        } else {
                            job?.cancel()
                        }
                    }
                    is DownloadState.DOWNLOAD_AVAILABLE -> {
                        if (!cont.isCompleted) {
                            // Only the error lambda resumes with null. Without an error the wait
                            // continues.
                            downloadState.error?.getValue({
                                cont.resume(null)
                            })
                        } else {
                            job?.cancel()
                        }
                    }
                }
            }
        }
        // Cancelling the wait also stops the collector.
        cont.invokeOnCancellation { job!!.cancel() }
    }
}
