/*
 * Returns a lambda that drops null bitmaps, merges the rest into one composite, caches it under
 * the key and returns it.
 */
package com.esri.responder.tennineone.common.view.imageView

import android.graphics.Bitmap

internal fun AvatarView.compositeBitmapCacher(cacheKey: String): (imageBitmaps: List<Bitmap?>) -> Bitmap? =
    { imageBitmaps ->
        val compositeImage = getCompositeImage(imageBitmaps.filterNotNull())

        AvatarView.bitmapCache.put(cacheKey, compositeImage)

        compositeImage
    }
