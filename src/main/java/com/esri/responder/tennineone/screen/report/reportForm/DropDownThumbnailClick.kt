/*
 * Loads the thumbnail for one drop-down choice. It looks up the thumbnail info whose uniqueValue
 * equals the choice's value in the adapter's cached report form. It then launches a
 * DropDownThumbnailLoad block on the UI dispatcher within the adapter's parentJob scope.
 */
package com.esri.responder.tennineone.screen.report.reportForm

import android.widget.ImageView

import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers

import kotlinx.coroutines.launch

class DropDownThumbnailClick(
    private val choice: ReportForm.Question.Choice,
    private val holder: ReportFormAdapter.DropDownQuestionViewHolder
) : (ImageView) -> Unit {

    override fun invoke(imageView: ImageView) {
        // If no form is cached yet, or no info matches, the ImageView is left untouched.
        holder.adapter.cachedReportForm?.let { reportForm ->
            val info = reportForm.thumbnailInfoList().find {
                it.uniqueValue == choice.value
            }
            info?.let {
                holder.adapter.parentJob.scope(CoroutineDispatchers.UI)
                    .launch(block = DropDownThumbnailLoad(info, null, this, imageView))
            }
        }
    }
}
