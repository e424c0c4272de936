/*
 * Forwards a tap on an offline map row to the holder's adapter as a selection of that row's item,
 * without any confirmation step.
 */
package com.esri.responder.tennineone.screen.missionOverview.mapAreas

import android.view.View
import com.esri.responder.tennineone.screen.missionOverview.mapAreas.MapAreasModel.ViewState.MapItem

internal class OfflineMapUpdateClickListener(
    private val holder: MapItemAdapter.OfflineMapAreaViewHolder,
    private val item: MapItem.OfflineMap
) : View.OnClickListener {

    override fun onClick(v: View) {
        holder.adapter.onAvailableItemSelected(item)
    }
}
