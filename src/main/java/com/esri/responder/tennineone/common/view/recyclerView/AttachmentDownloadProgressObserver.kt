/*
 * Copies each progress value from a downloading state's flow into the row's progress bar,
 * suspending while collection runs.
 */
package com.esri.responder.tennineone.common.view.recyclerView

import android.view.View
import android.widget.ProgressBar
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState
import kotlinx.coroutines.flow.collect

/**
 * Callers must pass a DOWNLOADING state, or the cast throws.
 */
suspend fun View.observeDownloadProgress(state: DownloadState) {
    (state as DownloadState.DOWNLOADING).progressObservable.collect { data ->
        findViewById<ProgressBar>(R.id.attachment_item_download_progressBar).apply {
            progress = data
        }
    }
}
