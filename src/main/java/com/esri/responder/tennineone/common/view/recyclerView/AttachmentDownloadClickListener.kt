/*
 * Starts a download of the captured attachment when its row is clicked, using the file downloader
 * that the adapter exposes.
 */
package com.esri.responder.tennineone.common.view.recyclerView

import android.view.View
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment

class AttachmentDownloadClickListener(private val adapter: AttachmentAdapter,
                                      private val attachment: Attachment) : View.OnClickListener {

    override fun onClick(v: View?) {
        adapter.fileDownloader.download(attachment)
    }

}
