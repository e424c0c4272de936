package com.esri.responder.tennineone.common.view.imageView

import android.graphics.Bitmap
import android.util.LruCache

/**
 * Bitmap cache sized in kilobytes to an eighth of the memory the app may use.
 */
fun createBitmapCache(): LruCache<String, Bitmap> {
    val maxKilobytes = (Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()
    return object : LruCache<String, Bitmap>(maxKilobytes) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }
}
