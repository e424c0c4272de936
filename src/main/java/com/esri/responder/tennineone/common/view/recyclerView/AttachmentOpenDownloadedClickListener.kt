/*
 * On click, opens the filePath of an already downloaded attachment in a file viewer; the held
 * state must be DOWNLOADED or the cast throws.
 */
package com.esri.responder.tennineone.common.view.recyclerView

import android.view.View
import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState
import com.esri.responder.tennineone.common.util.displayFileViewer

class AttachmentOpenDownloadedClickListener(private val state: DownloadState)
    : View.OnClickListener {
    override fun onClick(v: View?) {
        displayFileViewer((state as DownloadState.DOWNLOADED).filePath)
    }
}
