/*
 * Adds gallery images as report attachments when the view is clicked. An IO coroutine asks the
 * host activity for picked image URIs, then copies each URI into a temp file through the FileRepo.
 * The resulting files join the adapter's shared cached attachments, and the list and submit button
 * are refreshed on the UI thread. Because mapCatching is used, an exception from either the picker
 * call or the file copying reaches the same onFailure handler.
 */
package com.esri.responder.tennineone.screen.report.reportForm

import android.view.View
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.architecture.database.FileRepo
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.dependencyInjection.activity
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.util.createTempImageFile
import com.esri.responder.tennineone.common.util.logErrorAndToast
import com.esri.responder.tennineone.common.util.toLocalAttachment
import com.esri.responder.tennineone.common.view.recyclerView.AttachmentAdapter
import kotlinx.coroutines.launch

class ReportFormAttachmentPickClickListener(
    private val holder: ReportFormAdapter.AttachmentsViewHolder,
    private val adapter: AttachmentAdapter,
    private val missionId: String
) : View.OnClickListener {

    override fun onClick(view: View) {
        holder.reportFormAdapter.parentJob.scope(CoroutineDispatchers.IO).launch {
            // 2223 is the request code for the image picker result
            runCatching { (activity as NavigationHostActivity).selectImages(2223) }
                .mapCatching { imageUris ->
                    val fileRepo = KoinInjector.koin().get<FileRepo>()
                    // URIs whose copy returns null are dropped and duplicate files collapse, so 3
                    // URIs with one null result give 2 attachments; an empty selection adds
                    // nothing but still refreshes.
                    imageUris.mapNotNull { uri ->
                        fileRepo.createTempImageFile(uri)
                    }.toSet()
                }.onSuccess { tempFiles ->
                    holder.reportFormAdapter.cachedAttachments.addAll(tempFiles.map { it.toLocalAttachment(missionId) })
                    // This block runs on the IO dispatcher, so the view updates are posted to the
                    // main thread.
                    activity!!.runOnUiThread {
                        adapter.updateState(holder.reportFormAdapter.cachedAttachments.toSet())
                        holder.reportFormAdapter.onEnableSubmitReport(holder.reportFormAdapter.shouldEnableSubmitReportButton())
                    }
                }.onFailure {
                    // A throwable with no message is logged as the text "null", because toString()
                    // is called on the nullable message.
                    logErrorAndToast(it.message.toString(), holder.reportFormAdapter::class.java.simpleName)
                }
        }
    }
}
