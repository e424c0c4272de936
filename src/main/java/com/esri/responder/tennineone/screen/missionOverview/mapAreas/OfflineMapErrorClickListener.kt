/*
 * Handles a tap on an offline map row's error indicator by opening a confirmation dialog that
 * shows the error text under a download-error title; confirming asks the holder's adapter to
 * download the same map area.
 */
package com.esri.responder.tennineone.screen.missionOverview.mapAreas

import android.view.View
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.mission.OfflineMapArea
import com.esri.responder.tennineone.architecture.dependencyInjection.getString
import com.esri.responder.tennineone.common.util.showConfirmationDialog

internal class OfflineMapErrorClickListener(
    private val it: View,
    private val errorText: String?,
    private val holder: MapItemAdapter.OfflineMapAreaViewHolder,
    private val offlineMapArea: OfflineMapArea
) : View.OnClickListener {

    override fun onClick(v: View) {
        // The dialog's context comes from the view given at construction, not from the clicked
        // view v.
        showConfirmationDialog(
            it.context,
            errorText,
            { holder.adapter.onDownload(offlineMapArea) },
            getString(R.string.download_error),
            true,
            true
        )
    }
}
