/*
 * Orders online map items by title through compareValues, null titles first; a non-online item
 * fails at the cast.
 */
package com.esri.responder.tennineone.screen.missionOverview.mapAreas

import com.esri.responder.tennineone.screen.missionOverview.mapAreas.MapAreasModel.ViewState.MapItem

class OnlineMapTitleSecondComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T) = compareValues(
        (o1 as MapItem.OnlineMap).title,
        (o2 as MapItem.OnlineMap).title
    )
}
