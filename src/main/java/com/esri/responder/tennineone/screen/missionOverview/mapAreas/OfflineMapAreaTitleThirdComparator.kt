/*
 * Compares two offline map items by their area titles via compareValues, null first; an item of
 * another type throws ClassCastException at the cast.
 */
package com.esri.responder.tennineone.screen.missionOverview.mapAreas

import com.esri.responder.tennineone.screen.missionOverview.mapAreas.MapAreasModel.ViewState.MapItem

class OfflineMapAreaTitleThirdComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T) = compareValues(
        (o1 as MapItem.OfflineMap).offlineMapArea.title,
        (o2 as MapItem.OfflineMap).offlineMapArea.title
    )
}
