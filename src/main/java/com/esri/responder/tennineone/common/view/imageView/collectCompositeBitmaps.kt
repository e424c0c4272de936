/*
 * Relays every bitmap from the composite flow into a state flow, suspending until the source flow
 * completes.
 */
package com.esri.responder.tennineone.common.view.imageView

import android.graphics.Bitmap

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect

internal suspend fun composeCompositeBitmaps(
    compositeBitmapFlow: Flow<Bitmap?>, singleBitmapFlow: MutableStateFlow<Bitmap?>
) {
    compositeBitmapFlow.collect { bitmap ->
        singleBitmapFlow.emit(bitmap)
    }
}
