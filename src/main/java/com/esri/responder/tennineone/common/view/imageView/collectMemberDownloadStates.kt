/*
 * Maps each member download state to an avatar bitmap and publishes it to the image flow. The
 * state becomes a drawable through AvatarView's companion, and both go to the supplied getter.
 * Collecting a StateFlow never completes, so this suspends until cancelled.
 */
package com.esri.responder.tennineone.common.view.imageView

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect

internal suspend fun collectMemberDownloadStates(
    downloadStateFlow: StateFlow<DownloadState>,
    imageFlow: MutableStateFlow<Bitmap?>,
    getAvatarBitmap: (state: DownloadState, drawable: Drawable?) -> Bitmap?
) {
    downloadStateFlow.collect { state ->
        val bitmap = getAvatarBitmap(state, with(AvatarView) { state.toDrawable() })
        imageFlow.emit(bitmap)
    }
}
