/*
 * Forwards a click on an available offline map row to the adapter's onAvailableItemSelected
 * callback, passing the row's item.
 */
package com.esri.responder.tennineone.screen.missionOverview.mapAreas

import android.view.View

class OfflineMapAvailableClickListener(private val holder: MapItemAdapter.OfflineMapAreaViewHolder, private val item: MapAreasModel.ViewState.MapItem.OfflineMap) : View.OnClickListener {
	override fun onClick(view: View?) {
		holder.adapter.onAvailableItemSelected.invoke(item)
	}
}
