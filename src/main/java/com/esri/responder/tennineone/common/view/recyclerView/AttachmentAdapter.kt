/*
 * Backs a RecyclerView of attachments: items holds the sorted attachments, numOfPlaceHolders extra
 * rows follow them, and each row's view type comes from its position and the fixed ViewMode. Each
 * bound row starts its own coroutines under a per-holder ParentJob, which unbind cancels when the
 * holder is rebound or recycled, so a reused view does not show a late result for its old
 * attachment. The listener factory methods hand the adapter to separate listener classes, and a
 * deletion waits for a confirmation dialog before it changes items or the downloaded copy.
 */
package com.esri.responder.tennineone.common.view.recyclerView

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.util.showConfirmationDialog
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Attachments of a message, task or report, sorted by title, followed by [numOfPlaceHolders]
 * placeholder rows for attachments whose details are not stored yet. Local files show their
 * picture and a delete icon; server attachments follow their download state: a tap downloads or
 * opens the file, the bar shows the download's progress, a long press deletes the downloaded copy.
 */
class AttachmentAdapter(
    private val viewMode: ViewMode,
    attachmentFileDownloader: ResponderFileTransferMediator.Downloader<Attachment>,
    private val onRemoveAttachment: ((Attachment) -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** THUMBNAIL: a picture per attachment; TITLE: a line with its title per attachment. */
    enum class ViewMode { THUMBNAIL, TITLE }

    /**
     * Public so the row binders and click listeners, which receive the adapter, can reach the
     * downloader.
     */
    val fileDownloader: ResponderFileTransferMediator.Downloader<Attachment> = attachmentFileDownloader

    /** Runs the thumbnail loads of the rows. */
    val parentJob = ParentJob()

    /**
     * Kept sorted by AttachmentTitleComparator by every method that adds to it; rows 0 until
     * items.size map straight onto it.
     */
    private val items = mutableListOf<Attachment>()
    private var numOfPlaceHolders = 0

    /**
     * A copy, so callers cannot change the rows behind the adapter's back.
     */
    val attachments: List<Attachment> get() = items.toList()

    /**
     * Replaces all rows. A Set rules out duplicate attachments here, unlike addAttachments, which
     * appends without checking.
     */
    fun updateState(attachments: Set<Attachment>, numOfPlaceHolders: Int = 0) {
        items.clear()
        items.addAll(attachments.sortedWith(AttachmentTitleComparator()))
        this.numOfPlaceHolders = numOfPlaceHolders
        notifyDataSetChanged()
    }

    /**
     * Keeps the current placeholder count and re-sorts the whole list after appending.
     */
    fun addAttachments(attachments: List<Attachment>) {
        items.addAll(attachments)
        items.sortWith(AttachmentTitleComparator())
        notifyDataSetChanged()
    }

    fun clear() {
        items.clear()
        numOfPlaceHolders = 0
        notifyDataSetChanged()
    }

    /**
     * Example: 3 attachments and 2 placeholders give 5 rows, with positions 3 and 4 as
     * placeholders.
     */
    override fun getItemCount(): Int = items.size + numOfPlaceHolders

    /**
     * The position test comes first, so placeholder rows take precedence over the view mode in
     * either mode.
     */
    override fun getItemViewType(position: Int): Int = when {
        position >= items.size -> PLACEHOLDER
        viewMode == ViewMode.TITLE -> TITLE
        else -> THUMBNAIL
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Placeholders reuse the thumbnail layout, so they look like thumbnail rows even in TITLE
        // mode.
        return when (viewType) {
            TITLE -> AttachmentTitleViewHolder(inflater.inflate(R.layout.attachment_title_item_layout, parent, false))
            THUMBNAIL -> AttachmentViewHolder(inflater.inflate(R.layout.attachment_thumbnail_item_layout, parent, false))
            else -> PlaceholderViewHolder(inflater.inflate(R.layout.attachment_thumbnail_item_layout, parent, false))
        }
    }

    /**
     * items[position] is reached only by attachment holders, whose view type guarantees position <
     * items.size.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is AttachmentViewHolder -> holder.bind(items[position])
            is AttachmentTitleViewHolder -> holder.bind(items[position])
            is PlaceholderViewHolder -> holder.bind(Unit)
        }
    }

    /**
     * Cancels a row's coroutines once its view is recycled; placeholder rows start none.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        when (holder) {
            is AttachmentViewHolder -> holder.unbind()
            is AttachmentTitleViewHolder -> holder.unbind()
        }
    }

    /**
     * Stops the thumbnail loads run under parentJob once the list no longer uses this adapter.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        parentJob.cancel()
    }

    /**
     * After the user confirms: a local file leaves the list (and [onRemoveAttachment] hears of
     * it); a server attachment's downloaded copy is deleted.
     */
    fun onDeleteAttachment(view: View, attachment: Attachment) {
        // Local attachments live only in this list, so deleting one removes its row; a server
        // attachment keeps its row and loses only the downloaded file.
        val isLocal = attachment.source is Attachment.Source.Local
        val message = view.context.getString(if (isLocal) R.string.delete_attachment else R.string.delete_attachment_download)
        showConfirmationDialog(view.context, message, {
            if (isLocal) {
                // Removes the first attachment equal to this one.
                items.remove(attachment)
                notifyDataSetChanged()
                onRemoveAttachment?.invoke(attachment)
            } else {
                fileDownloader.deleteDownload(attachment)
            }
        })
    }

    /** Downloads the attachment. */
    fun downloadButtonListener(attachment: Attachment): View.OnClickListener = AttachmentDownloadClickListener(this, attachment)

    /** Opens the file an UPDATE_AVAILABLE state still has. */
    fun downloadButtonListener(state: DownloadState): View.OnClickListener = AttachmentOpenUpdateAvailableClickListener(state)

    /** Opens the file of a DOWNLOADED state. */
    fun attachmentViewListener(state: DownloadState): View.OnClickListener = AttachmentOpenDownloadedClickListener(state)

    /** Offers to delete the attachment, from the long-pressed row. */
    fun attachmentViewHolderLongClickListener(attachment: Attachment): View.OnLongClickListener =
        View.OnLongClickListener { view -> AttachmentDeleteLongClickListener(this, view, attachment).onLongClick(view) }

    inner class AttachmentViewHolder(view: View) : BaseViewHolder<Attachment>(view) {
        var thumbnailJob: Job? = null
        var progressJob: Job? = null
        private val bindJob = ParentJob()

        override fun bind(item: Attachment) {
            // Cancels the jobs of the item this view showed before, so they cannot write into it
            // now that it shows another.
            unbind()
            // Reused views keep the listeners, image and icon state of their last item, so these
            // are reset before the new item is bound.
            itemView.setOnClickListener(null)
            itemView.setOnLongClickListener(null)
            itemView.findViewById<ImageView>(R.id.attachment_item_imageView).setImageResource(R.drawable.icon_file_image)
            itemView.findViewById<ImageView>(R.id.attachment_item_delete_icon).visibility = View.GONE
            val source = item.source
            if (source is Attachment.Source.Local) {
                AttachmentLocalBinder(itemView, this@AttachmentAdapter, source, item).bind()
            } else {
                // Both launches share bindJob's scope on the UI dispatcher, so the next unbind
                // stops the thumbnail load and the download-state collection together.
                val scope = bindJob.scope(CoroutineDispatchers.UI)
                scope.launch { itemView.loadAttachmentThumbnail(item) }
                scope.launch { collectDownloadState(scope, itemView, this@AttachmentViewHolder, this@AttachmentAdapter, item) }
            }
        }

        /**
         * Besides bindJob, cancels thumbnailJob and progressJob, public vars that this class only
         * clears, and nulls them so a second unbind does nothing more.
         */
        fun unbind() {
            bindJob.cancel()
            thumbnailJob?.cancel()
            thumbnailJob = null
            progressJob?.cancel()
            progressJob = null
        }
    }

    inner class AttachmentTitleViewHolder(view: View) : BaseViewHolder<Attachment>(view) {
        var progressJob: Job? = null
        private val bindJob = ParentJob()

        override fun bind(item: Attachment) {
            unbind()
            itemView.setOnClickListener(null)
            itemView.setOnLongClickListener(null)
            // Title binding runs inside the coroutine and receives the scope, so its work ends
            // with the next unbind.
            val scope = bindJob.scope(CoroutineDispatchers.UI)
            scope.launch { AttachmentTitleBinder(itemView, this@AttachmentAdapter, this@AttachmentTitleViewHolder, item).bind(scope) }
        }

        fun unbind() {
            bindJob.cancel()
            progressJob?.cancel()
            progressJob = null
        }
    }

    /** A row for an attachment whose details are not stored yet. */
    class PlaceholderViewHolder(view: View) : BaseViewHolder<Unit>(view) {
        /**
         * Starts no jobs, so onViewRecycled has nothing to cancel; the not-uploaded icon marks the
         * row.
         */
        override fun bind(item: Unit) {
            itemView.setOnClickListener(null)
            itemView.setOnLongClickListener(null)
            itemView.findViewById<ImageView>(R.id.attachment_item_imageView).setImageResource(R.drawable.icon_file_image)
            itemView.findViewById<ImageView>(R.id.attachment_item_not_uploaded_icon).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.attachment_item_download_icon).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.attachment_item_delete_icon).visibility = View.GONE
            itemView.findViewById<ProgressBar>(R.id.attachment_item_download_progressBar).visibility = View.GONE
        }
    }

    /**
     * Values returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private companion object {
        const val THUMBNAIL = 0
        const val TITLE = 1
        const val PLACEHOLDER = 2
    }
}
