/*
 * Handles a long press exactly like AttachmentDeleteLongClickListener by handing the captured row
 * view and attachment to the adapter's onDeleteAttachment.
 */
package com.esri.responder.tennineone.common.view.recyclerView

import android.view.View
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment

class AttachmentDeleteLongClickListener2(private val adapter: AttachmentAdapter,
                                        private val itemView: View,
                                        private val attachment: Attachment) :
        View.OnLongClickListener{

    override fun onLongClick(v: View?): Boolean {
        adapter.onDeleteAttachment(itemView, attachment)
        // True marks the long press as handled, so Android does not also fire a click.
        return true
    }

}
