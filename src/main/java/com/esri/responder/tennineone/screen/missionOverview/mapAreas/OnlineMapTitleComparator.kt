/*
 * Sorts online map items by title using compareValues; passing any other item type throws
 * ClassCastException at the cast.
 */
package com.esri.responder.tennineone.screen.missionOverview.mapAreas

import com.esri.responder.tennineone.screen.missionOverview.mapAreas.MapAreasModel.ViewState.MapItem

class OnlineMapTitleComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T) = compareValues(
        (first as MapItem.OnlineMap).title,
        (second as MapItem.OnlineMap).title
    )
}
