/*
 * Forwards a long press on an attachment row to the adapter's delete handler, passing along the
 * row view and attachment captured when the listener was built.
 */
package com.esri.responder.tennineone.common.view.recyclerView

import android.view.View
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment

class AttachmentDeleteLongClickListener(private val adapter: AttachmentAdapter,
                                        private val itemView: View,
                                        private val attachment: Attachment) :
        View.OnLongClickListener{

    override fun onLongClick(v: View?): Boolean {
        adapter.onDeleteAttachment(itemView, attachment)
        // Returning true consumes the long press.
        return true
    }

}
