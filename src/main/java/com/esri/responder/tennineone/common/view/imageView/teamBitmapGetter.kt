/*
 * Builds the team bitmap getter passed to the download-state collector. The cache key uses only
 * the team and thumbnail code, with no presence. A supplied drawable is rendered and cached first.
 * If nothing is available after that, a plain team avatar is rendered and cached.
 */
package com.esri.responder.tennineone.common.view.imageView

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState
import com.esri.responder.tennineone.architecture.database.entity.mission.Team

// Uses the drawn thumbnail when there is one, otherwise the cached or default avatar
internal fun AvatarView.teamBitmapGetter(
    team: Team
): (downloadState: DownloadState, drawable: Drawable?) -> Bitmap? = { downloadState, drawable ->
    with(AvatarView) {
        val thumbnailCode = downloadState.toThumbnailCode()
        val cacheKey = getCacheKey(team, thumbnailCode)
        // A cached bitmap is kept only when no drawable renders successfully.
        var teamBitmap: Bitmap? = bitmapCache.get(cacheKey)

        if (drawable != null) {
            val bitmapWithThumbnail = getAvatarBitmap(context, team, drawable)

            bitmapCache.put(cacheKey, bitmapWithThumbnail)

            if (bitmapWithThumbnail != null) {
                // A null render keeps the cached bitmap as the result.
                teamBitmap = bitmapWithThumbnail
            }
        }

        // Reached when there was neither a cache hit nor a thumbnail render.
        if (teamBitmap == null) {
            teamBitmap = getAvatarBitmap(
                context, team, null
            )

            bitmapCache.put(cacheKey, teamBitmap)
        }

        teamBitmap
    }
}
