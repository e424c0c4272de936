/*
 * Forwards a click on a connected map row to its adapter's onAvailableItemSelected callback with
 * the bound online map.
 */
package com.esri.responder.tennineone.screen.missionOverview.mapAreas

import android.view.View

class OnlineMapClickListener(
    private val holder: MapItemAdapter.ConnectedMapViewHolder,
    private val map: MapAreasModel.ViewState.MapItem.OnlineMap
) : View.OnClickListener {

    override fun onClick(view: View?) {
        holder.adapter.onAvailableItemSelected.invoke(map)
    }
}
