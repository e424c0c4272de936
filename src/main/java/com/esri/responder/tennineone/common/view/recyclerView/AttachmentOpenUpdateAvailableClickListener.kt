/*
 * On click, opens the filePath held by an UPDATE_AVAILABLE state in a file viewer without
 * downloading first; any other state fails the cast.
 */
package com.esri.responder.tennineone.common.view.recyclerView

import android.view.View
import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState
import com.esri.responder.tennineone.common.util.displayFileViewer

class AttachmentOpenUpdateAvailableClickListener(private val state: DownloadState)
    : View.OnClickListener {
    override fun onClick(v: View?) {
        displayFileViewer((state as DownloadState.UPDATE_AVAILABLE).filePath)
    }
}
