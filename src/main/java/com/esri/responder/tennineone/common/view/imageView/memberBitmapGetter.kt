/*
 * Builds the member bitmap getter passed to the download-state collector. Its lambda keys the
 * shared bitmap cache by member, thumbnail code and presence. It renders with the thumbnail
 * drawable when one is given and caches that result. If no bitmap exists by then, it renders and
 * caches a plain avatar.
 */
package com.esri.responder.tennineone.common.view.imageView

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence

// Uses the drawn thumbnail when there is one, otherwise the cached or default avatar
internal fun AvatarView.memberBitmapGetter(
    member: Member,
    memberPresence: MemberPresence?
): (downloadState: DownloadState, drawable: Drawable?) -> Bitmap? = { downloadState, drawable ->
    with(AvatarView) {
        val thumbnailCode = downloadState.toThumbnailCode()
        val cacheKey = getCacheKey(member, thumbnailCode, memberPresence)
        // A cache hit is only the fallback; a non-null drawable still forces a fresh render.
        var memberBitmap: Bitmap? = bitmapCache.get(cacheKey)

        if (drawable != null) {
            val bitmapWithThumbnail =
                getAvatarBitmap(context, member, memberPresence, drawable)

            bitmapCache.put(cacheKey, bitmapWithThumbnail)

            // A null render leaves the value read from the cache as the result.
            if (bitmapWithThumbnail != null) {
                memberBitmap = bitmapWithThumbnail
            }
        }

        // Reached when there was neither a cache hit nor a usable thumbnail render.
        if (memberBitmap == null) {
            memberBitmap = getAvatarBitmap(
                context, member, memberPresence, null
            )

            bitmapCache.put(cacheKey, memberBitmap)
        }

        memberBitmap
    }
}
