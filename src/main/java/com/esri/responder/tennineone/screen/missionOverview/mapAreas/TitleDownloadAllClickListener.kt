/*
 * Handles a tap on a section title's download-all control by showing a confirmation dialog with
 * the download-all message, built from the stored view's context; only confirming calls the holder
 * adapter's onDownloadAll.
 */
package com.esri.responder.tennineone.screen.missionOverview.mapAreas

import android.view.View
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.dependencyInjection.getString
import com.esri.responder.tennineone.common.util.showConfirmationDialog

internal class TitleDownloadAllClickListener(
    private val view: View,
    private val holder: MapItemAdapter.TitleItemViewHolder,
    private val title: MapItemAdapter.SectionTitle
) : View.OnClickListener {
    override fun onClick(it: View) {
        showConfirmationDialog(
            view.context,
            getString(R.string.download_all_map_areas),
            { holder.adapter.onDownloadAll() }
        )
    }
}
