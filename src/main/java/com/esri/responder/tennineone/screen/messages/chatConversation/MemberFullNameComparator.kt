/*
 * Sorts members by fullName with compareValues; passing anything that is not a Member makes the
 * cast throw.
 */
package com.esri.responder.tennineone.screen.messages.chatConversation

import com.esri.responder.tennineone.architecture.database.entity.mission.Member

internal class MemberFullNameComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as Member).fullName, (o2 as Member).fullName)
    }
}
