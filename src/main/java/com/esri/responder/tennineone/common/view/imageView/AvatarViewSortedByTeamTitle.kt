/*
 * Orders items by Team title; every item is cast to Team before comparing.
 */
package com.esri.responder.tennineone.common.view.imageView

import com.esri.responder.tennineone.architecture.database.entity.mission.Team

class AvatarViewSortedByTeamTitle<T>
    : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Team).title, (b as Team).title)
}
