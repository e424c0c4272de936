/*
 * Binds an attachment title row and then keeps it in step with the attachment's download state. It
 * sets the title and link colour, then collects the downloader's state flow. On each state it
 * swaps the download icon, the progress bar and the row's click handlers. The holder's progressJob
 * is shared across emissions and across bindings of the same holder, and tracks the one coroutine
 * that mirrors progress.
 */
package com.esri.responder.tennineone.common.view.recyclerView

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState
import com.esri.responder.tennineone.architecture.dependencyInjection.getContext
import com.esri.responder.tennineone.common.util.displayFileViewer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class AttachmentTitleBinder(
    private val view: View,
    private val adapter: AttachmentAdapter,
    private val holder: AttachmentAdapter.AttachmentTitleViewHolder,
    private val attachment: Attachment
) {
    /**
     * This suspends for as long as the state flow is collected. The scope is used only to launch
     * the progress job, which runs beside this collection.
     */
    suspend fun bind(scope: CoroutineScope) {
        view.findViewById<TextView>(R.id.attachment_title_textView).text = attachment.title
        view.findViewById<TextView>(R.id.attachment_title_textView)
            .setTextColor(ContextCompat.getColor(getContext(), R.color.active_link_color))

        adapter.fileDownloader.downloadState(attachment)
            .collect { state ->
                if (state is DownloadState.DOWNLOAD_AVAILABLE) {
                    // A progress job left from an earlier DOWNLOADING state is cancelled and
                    // cleared, so a later DOWNLOADING emission starts a fresh one.
                    holder.progressJob?.cancel()
                    holder.progressJob = null
                    // This listener goes on holder.itemView, while the downloaded states below set
                    // theirs on view.
                    holder.itemView.setOnClickListener(AttachmentDownloadClickListener(adapter, attachment))
                    view.findViewById<ImageView>(R.id.attachment_title_download_icon)
                        .visibility = View.VISIBLE
                    view.findViewById<ProgressBar>(R.id.attachment_title_download_progressBar)
                        .visibility = View.GONE

                } else if (state is DownloadState.DOWNLOADING) {
                    // A non-null job means progress is already mirrored, so repeated DOWNLOADING
                    // emissions neither restart the collection nor toggle the views again.
                    if (holder.progressJob == null) {
                        view.findViewById<ImageView>(R.id.attachment_title_download_icon)
                            .visibility = View.GONE
                        view.findViewById<ProgressBar>(R.id.attachment_title_download_progressBar)
                            .visibility = View.VISIBLE

                        // mirror download progress in the progress bar
                        holder.progressJob = scope.launch {
                            // Each value is written directly as progress. ProgressBar clamps it to
                            // its range, which is 0 to 100 unless another max is set.
                            state.progressObservable.collect {
                                view.findViewById<ProgressBar>(R.id.attachment_title_download_progressBar)
                                    .progress = it
                            }
                        }
                    }
                } else if (state is DownloadState.DOWNLOADED) {
                    holder.progressJob?.cancel()
                    holder.progressJob = null

                    view.findViewById<ImageView>(R.id.attachment_title_download_icon).visibility =
                        View.GONE
                    view.findViewById<ProgressBar>(R.id.attachment_title_download_progressBar)
                        .visibility = View.GONE

                    view.setOnClickListener { displayFileViewer(state.filePath) }
                    // Returning true consumes the long press.
                    view.setOnLongClickListener { adapter.onDeleteAttachment(view, attachment); true }

                } else if (state is DownloadState.UPDATE_AVAILABLE) {
                    // An available update is handled like a finished download: the local copy at
                    // state.filePath opens on click, and no download icon is shown.
                    holder.progressJob?.cancel()
                    holder.progressJob = null

                    view.findViewById<ImageView>(R.id.attachment_title_download_icon).visibility =
                        View.GONE
                    view.findViewById<ProgressBar>(R.id.attachment_title_download_progressBar)
                        .visibility = View.GONE

                    view.setOnClickListener { displayFileViewer(state.filePath) }
                    view.setOnLongClickListener { adapter.onDeleteAttachment(view, attachment); true }
                }
            }
    }
}
