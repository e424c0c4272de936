/*
 * Orders offline map items by their area titles through compareValues, which puts a null title
 * first; any other item type throws ClassCastException.
 */
package com.esri.responder.tennineone.screen.missionOverview.mapAreas

import com.esri.responder.tennineone.screen.missionOverview.mapAreas.MapAreasModel.ViewState.MapItem

class OfflineMapAreaTitleComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T) = compareValues(
        (first as MapItem.OfflineMap).offlineMapArea.title,
        (second as MapItem.OfflineMap).offlineMapArea.title
    )
}
