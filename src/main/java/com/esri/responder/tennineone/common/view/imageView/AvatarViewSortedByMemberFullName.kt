/*
 * Orders items by Member full name; any item that is not a Member fails the cast.
 */
package com.esri.responder.tennineone.common.view.imageView

import com.esri.responder.tennineone.architecture.database.entity.mission.Member

class AvatarViewSortedByMemberFullName<T>
    : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Member).fullName, (b as Member).fullName)
}
