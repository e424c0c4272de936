/*
 * Compares items by TeamInfo title, casting each; non-TeamInfo items make the cast fail.
 */
package com.esri.responder.tennineone.common.view.imageView

import com.esri.responder.tennineone.architecture.database.entity.common.TeamInfo

class AvatarViewSortedByTeamInfoTitle6<T>
    : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as TeamInfo).title, (b as TeamInfo).title)
}
