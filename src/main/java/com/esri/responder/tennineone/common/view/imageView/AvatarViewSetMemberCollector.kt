/*
 * Shows each bitmap the flow emits in the AvatarView, replacing its image and forcing a redraw.
 */
package com.esri.responder.tennineone.common.view.imageView

import android.graphics.Bitmap

import kotlinx.coroutines.flow.FlowCollector

class AvatarViewSetMemberCollector(private val avatarView: AvatarView) : FlowCollector<Bitmap?> {
    override suspend fun emit(bitmap: Bitmap?) {
        avatarView.setImageBitmap(bitmap)
        avatarView.invalidate()
    }
}
