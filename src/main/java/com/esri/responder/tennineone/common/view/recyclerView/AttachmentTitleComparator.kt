/*
 * Orders items by Attachment title with compareValues; every item is cast, so non-Attachment items
 * throw ClassCastException.
 */
package com.esri.responder.tennineone.common.view.recyclerView

import com.esri.responder.tennineone.architecture.database.entity.common.Attachment

internal class AttachmentTitleComparator<T> : Comparator<T> {
    override fun compare(item: T, other: T): Int {
        return compareValues((item as Attachment).title, (other as Attachment).title )
    }
}
