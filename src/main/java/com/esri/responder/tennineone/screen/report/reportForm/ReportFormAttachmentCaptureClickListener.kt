/*
 * Takes a camera photo as a report attachment when the view is clicked. A temp image file is made
 * first, and an IO coroutine in the adapter's parent job scope asks the host activity to take a
 * photo into it. When that call returns without throwing, the file is added to the adapter's
 * shared cached attachments as a local attachment for the mission. The attachment list and submit
 * button are then refreshed on the UI thread, and any failure is logged and toasted.
 */
package com.esri.responder.tennineone.screen.report.reportForm

import android.view.View
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.dependencyInjection.activity
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.util.createTempImageFile
import com.esri.responder.tennineone.common.util.logErrorAndToast
import com.esri.responder.tennineone.common.util.toLocalAttachment
import com.esri.responder.tennineone.common.view.recyclerView.AttachmentAdapter
import kotlinx.coroutines.launch

class ReportFormAttachmentCaptureClickListener(
    private val holder: ReportFormAdapter.AttachmentsViewHolder,
    private val adapter: AttachmentAdapter,
    private val missionId: String
) : View.OnClickListener {

    override fun onClick(view: View) {
        // When the temp file can't be created, no coroutine starts and the elvis branch reports
        // the error instead.
        createTempImageFile(KoinInjector.koin().get())?.let { tempFile ->
            holder.reportFormAdapter.parentJob.scope(CoroutineDispatchers.IO).launch {
                runCatching {
                    // 2222 is the request code for the camera result
                    (activity as NavigationHostActivity).takePhoto(2222, tempFile)
                }.onSuccess {
                    // The shared cache is changed here on the IO dispatcher, before the UI block
                    // reads it.
                    holder.reportFormAdapter.cachedAttachments.add(tempFile.toLocalAttachment(missionId))
                    // Views may only be touched on the main thread, so both refreshes go through
                    // runOnUiThread.
                    activity!!.runOnUiThread {
                        adapter.updateState(holder.reportFormAdapter.cachedAttachments.toSet())
                        // The submit state is recomputed because the attachment count just
                        // changed.
                        holder.reportFormAdapter.onEnableSubmitReport(holder.reportFormAdapter.shouldEnableSubmitReportButton())
                    }
                }.onFailure { error -> logErrorAndToast(error.message.toString(), holder.reportFormAdapter::class.java.simpleName) }
            }
        } ?: logErrorAndToast("Couldn't create tempFile", holder.reportFormAdapter::class.java.simpleName)
    }
}
