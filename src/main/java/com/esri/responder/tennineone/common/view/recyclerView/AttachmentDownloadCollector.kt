/*
 * Keeps one attachment row in step with its download state by collecting the adapter's
 * download-state flow and redrawing the row on each emission. Every state sets the visibility of
 * the download, not-uploaded, progress and delete views and the row's click listener. The
 * DOWNLOAD_AVAILABLE, DOWNLOADED and UPDATE_AVAILABLE states also try to reload the thumbnail. The
 * holder's thumbnailJob and progressJob carry over between emissions, so branches cancel and null
 * them before a new state takes over. The function suspends until the flow ends, so callers must
 * run it inside a coroutine.
 */
package com.esri.responder.tennineone.common.view.recyclerView

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.util.createThumbnailBitmap
import com.google.android.material.imageview.ShapeableImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

internal suspend fun collectDownloadState(scope: CoroutineScope, itemView: View, holder: AttachmentAdapter.AttachmentViewHolder, adapter: AttachmentAdapter, attachment: Attachment) {
    // collect handles one state at a time, in emission order; a later state's branch runs only
    // after the previous branch returns, though jobs that branch launched may still be running.
    adapter.fileDownloader.downloadState(attachment).collect { state: DownloadState ->
        when (state) {
            is DownloadState.DOWNLOAD_AVAILABLE -> {
                // Update UI
                holder.thumbnailJob?.cancel()
                holder.thumbnailJob = null
                // Cancelling the previous load first keeps an older job from setting a stale
                // bitmap after this one; this job runs in the adapter's parentJob scope, not in
                // the scope passed in.
                holder.thumbnailJob = adapter.parentJob.scope(CoroutineDispatchers.UI).launch {
                    // This preview uses a different dimension resource from the DOWNLOADED branch,
                    // truncated to whole pixels.
                    val targetSize = itemView.resources.getDimension(R.dimen.attachment_thumbnail_standard_88).toInt()

                    // Only the video and photo content types produce a raw thumbnail; the Triple
                    // holds the bitmap, the file path and whether the file exists.
                    val (bitmap: Bitmap?, filePath: String?, fileExists: Boolean) = when (attachment.contentType) {
                        CONTENT_TYPE_VIDEO -> {
                            AttachmentManager.rawVideoThumbnailBitmap(itemView.context, attachment.id, targetSize)
                        }
                        CONTENT_TYPE_PHOTO -> {
                            AttachmentManager.rawPhotoThumbnailBitmap(itemView.context, attachment.id, targetSize)
                        }
                        else -> {
                            // Any other content type reports no file, so the image view keeps
                            // whatever it showed before.
                            Triple(null, null, false)
                        }
                    }

                    // When fileExists is true, the tag is the path plus _downloaded, for example
                    // /a/b.jpg gives /a/b.jpg_downloaded; a null path would give null_downloaded.
                    if (fileExists) {
                        itemView.findViewById<ShapeableImageView>(R.id.attachment_item_imageView).setImageBitmap(bitmap)
                        itemView.findViewById<ShapeableImageView>(R.id.attachment_item_imageView).tag = "${filePath}_downloaded"
                    }
                }
                // Nulling progressJob lets a later DOWNLOADING emission start a fresh observer;
                // for example, DOWNLOADING, DOWNLOADING, DOWNLOADED launches one observer, skips
                // the second state and then cancels the observer.
                holder.progressJob?.cancel()
                holder.progressJob = null
                // Update listener
                itemView.setOnClickListener(adapter.downloadButtonListener(attachment))
                // Update icons
                itemView.findViewById<ImageView>(R.id.attachment_item_download_icon).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.attachment_item_not_uploaded_icon).visibility = View.GONE
                itemView.findViewById<ProgressBar>(R.id.attachment_item_download_progressBar).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.attachment_item_delete_icon).visibility = View.GONE
            }
            is DownloadState.DOWNLOADING -> {
                // The null check keeps repeated DOWNLOADING states from starting duplicate
                // observers, so the visibility changes are applied once per observer.
                if (holder.progressJob == null) {
                    // Update UI
                    itemView.findViewById<ImageView>(R.id.attachment_item_download_icon).visibility = View.GONE
                    itemView.findViewById<ImageView>(R.id.attachment_item_not_uploaded_icon).visibility = View.GONE
                    itemView.findViewById<ProgressBar>(R.id.attachment_item_download_progressBar).visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.attachment_item_delete_icon).visibility = View.GONE
                    
                    // Fire off the progress listener if it isn't already running
                    holder.progressJob = scope.launch(CoroutineDispatchers.UI) {
                        // The observer runs in the passed scope, so it also stops when that scope
                        // is cancelled, even if DOWNLOADED never arrives.
                        itemView.observeDownloadProgress(state)
                    }
                }
            }
            is DownloadState.DOWNLOADED -> {
                // Update UI
                holder.thumbnailJob?.cancel()
                // Both jobs are cancelled so that a running preview load or progress observer
                // cannot overwrite this final state.
                holder.thumbnailJob = null
                holder.progressJob?.cancel()
                holder.progressJob = null
                // Update icons
                itemView.findViewById<ImageView>(R.id.attachment_item_download_icon).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.attachment_item_not_uploaded_icon).visibility = View.GONE
                itemView.findViewById<ProgressBar>(R.id.attachment_item_download_progressBar).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.attachment_item_delete_icon).visibility = View.GONE
                // Fetch an Image to set in the ImageView
                val thumbnailTargetSize = itemView.resources.getDimension(R.dimen.attachment_thumbnail_standard_64)
                // Attempt to get image
                state.filePath.let { filesDirPath: String ->
                    // getDimension already gives pixels.
                    val size: Int = thumbnailTargetSize.toInt()
                    // The thumbnail is built inside the collector itself; if createThumbnailBitmap
                    // returns null, the image and its tag stay unchanged.
                    createThumbnailBitmap(filesDirPath, size, size)?.let {
                        // Set Thumbnail in the ImageView
                        itemView.findViewById<ShapeableImageView>(R.id.attachment_item_imageView).setImageBitmap(it)
                        // Set ImageView tag so we know which image we're viewing
                        itemView.findViewById<ShapeableImageView>(R.id.attachment_item_imageView).tag = "${state.filePath}_downloaded"
                    }
                }
                // Update listeners
                itemView.setOnClickListener(adapter.attachmentViewListener(state))
                itemView.setOnLongClickListener(adapter.attachmentViewHolderLongClickListener(attachment))
            }
            is DownloadState.UPDATE_AVAILABLE -> {
                // Update UI
                holder.thumbnailJob?.cancel()
                // An update shows the existing file's thumbnail next to the download icon, and the
                // _update tag suffix tells it apart from _downloaded; its size comes from the
                // row's current width and height, which are 0 before layout.
                holder.thumbnailJob = null
                holder.progressJob?.cancel()
                holder.progressJob = null
                // Update icons
                itemView.findViewById<ImageView>(R.id.attachment_item_download_icon).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.attachment_item_not_uploaded_icon).visibility = View.GONE
                itemView.findViewById<ProgressBar>(R.id.attachment_item_download_progressBar).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.attachment_item_delete_icon).visibility = View.GONE
                // Fetch an Image to set in the ImageView
                state.filePath.let { filesDirPath: String ->
                    createThumbnailBitmap(filesDirPath, itemView.width, itemView.height)?.let {
                        // Set Thumbnail in the ImageView
                        itemView.findViewById<ShapeableImageView>(R.id.attachment_item_imageView).setImageBitmap(it)
                        // Set ImageView tag so we know which image we're viewing
                        itemView.findViewById<ShapeableImageView>(R.id.attachment_item_imageView).tag = "${state.filePath}_update"
                    }
                }
                // Update listeners
                itemView.setOnClickListener(adapter.downloadButtonListener(state))
                // Here the click listener is built from the state, whereas the DOWNLOAD_AVAILABLE
                // branch builds it from the attachment.
                itemView.setOnLongClickListener(adapter.attachmentViewHolderLongClickListener(attachment))
            }
        }
    }
}
