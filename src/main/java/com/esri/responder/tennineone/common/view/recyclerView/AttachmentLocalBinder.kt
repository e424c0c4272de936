/*
 * Binds a recycled attachment row for a file already on the device. It shows a thumbnail made from
 * the file path and hides the upload and download indicators. Tapping the row opens the file, and
 * the delete icon calls the adapter's delete handler.
 */
package com.esri.responder.tennineone.common.view.recyclerView

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.common.util.createThumbnailBitmap
import com.esri.responder.tennineone.common.util.displayFileViewer
import com.google.android.material.imageview.ShapeableImageView

class AttachmentLocalBinder(
    private val view: View,
    private val adapter: AttachmentAdapter,
    private val localSource: Attachment.Source.Local,
    private val attachment: Attachment
) {
    fun bind() {
        // If no thumbnail can be made, the image and its tag are left as they were. Otherwise the
        // tag records the path plus "_local", so "/a/b.jpg" becomes "/a/b.jpg_local".
        createThumbnailBitmap(localSource.filePath)?.let {
            view.findViewById<ShapeableImageView>(R.id.attachment_item_imageView)
                .setImageBitmap(it)

            view.findViewById<ShapeableImageView>(R.id.attachment_item_imageView)
                .tag = localSource.filePath + "_local"
        }
        // These are hidden on every bind so a recycled row keeps none of them visible from an
        // earlier binding.
        view.findViewById<ImageView>(R.id.attachment_item_not_uploaded_icon).visibility =
            View.GONE
        view.findViewById<ImageView>(R.id.attachment_item_download_icon).visibility = View.GONE
        view.findViewById<ProgressBar>(R.id.attachment_item_download_progressBar).visibility =
            View.GONE
        view.findViewById<FrameLayout>(R.id.attachment_item_layout).setOnClickListener {
            displayFileViewer(
                localSource.filePath
            )
        }
        // This is made visible on every bind for the same reason. The adapter receives both the
        // row view and the attachment.
        view.findViewById<ImageView>(R.id.attachment_item_delete_icon).visibility = View.VISIBLE
        view.findViewById<ImageView>(R.id.attachment_item_delete_icon).setOnClickListener {
            adapter.onDeleteAttachment(view, attachment)
        }
    }
}
