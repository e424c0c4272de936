/*
 * Suspends while collecting the downloading state's progress flow and writes each emitted value
 * straight onto the row's progress bar; it returns only when that flow completes.
 */
package com.esri.responder.tennineone.screen.missionOverview.mapAreas

import android.view.View
import androidx.core.widget.ContentLoadingProgressBar
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState
import kotlinx.coroutines.flow.collect

internal suspend fun collectDownloadProgress(
    view: View,
    state: DownloadState.DOWNLOADING
) = state.progressObservable
        .collect {
            // The bar is looked up anew on every emission.
            val bar = view.findViewById<ContentLoadingProgressBar>(R.id.map_areas_offline_download_progressBar)
            bar.progress = it
        }
