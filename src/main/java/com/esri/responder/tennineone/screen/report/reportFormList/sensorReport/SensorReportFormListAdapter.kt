/*
 * Binds a list of report forms to RecyclerView rows, filling each row with a title, a description,
 * a comma-joined list of sensor trigger labels and a thumbnail. updateReportFormList swaps in new
 * data and redraws the list, and onBindViewHolder passes each form to ViewHolder.bind. bind picks
 * one entry from the form's thumbnail list, resolves a file path and placeholder from that entry's
 * runtime type, and loads the image with Glide inside a coroutine. All thumbnail coroutines run
 * under the adapter's parentJob, which is cancelled when the adapter is detached. Each holder also
 * cancels its own previous thumbnail job when it is rebound.
 */
package com.esri.responder.tennineone.screen.report.reportFormList.sensorReport

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.OfflineMapArea
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.util.tryLoadFilePath
import com.esri.responder.tennineone.common.view.recyclerView.BaseViewHolder

import java.io.FileNotFoundException

import kotlinx.android.synthetic.main.report_form_sensor_item_layout.view.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SensorReportFormListAdapter: RecyclerView.Adapter<SensorReportFormListAdapter.ViewHolder>() {

    /**
     * Scope shared by every view holder's thumbnail coroutines, so a single cancel in
     * onDetachedFromRecyclerView stops all pending loads.
     */
    private val parentJob = ParentJob()

    /**
     * Owned by the adapter and changed only through updateReportFormList, so getItemCount and
     * onBindViewHolder always read the same list.
     */
    private val reportFormList = mutableListOf<ReportForm>()

    /**
     * Copies the elements instead of keeping the caller's list, so later changes to that list do
     * not reach the adapter until this is called again; notifyDataSetChanged then rebinds every
     * visible row.
     */
    fun updateReportFormList(reportForms: List<ReportForm>) {
        reportFormList.clear()
        reportFormList.addAll(reportForms)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // The parent is passed for layout params but attachToRoot is false, because RecyclerView
        // attaches the row view itself.
        return ViewHolder(layoutInflater.inflate(R.layout.report_form_sensor_item_layout, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Position indexes reportFormList directly, which is safe only because getItemCount
        // reports that same list's size.
        holder.bind(reportFormList[position])
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Cancels thumbnail coroutines that are still running once no RecyclerView shows this
        // adapter, so they no longer touch its row views.
        parentJob.cancel()
    }

    override fun getItemCount(): Int {
        return reportFormList.size
    }

    /**
     * Declared inner so it can launch coroutines in the adapter's parentJob scope.
     */
    inner class ViewHolder(view: View): BaseViewHolder<ReportForm>(view) {

        /**
         * Holds the last thumbnail job for this holder, so a recycled row can drop a load that was
         * started for the item it showed before.
         */
        var thumbnailJob: Job? = null

        override fun bind(item: ReportForm) {

            // Without this cancel, a slow load for an earlier item could finish after the rebind
            // and put the wrong thumbnail in this row.
            thumbnailJob?.cancel()

            // Runs on the UI dispatcher because the body sets images and visibility on the row's
            // views.
            thumbnailJob = parentJob.scope(CoroutineDispatchers.UI).launch {
                thumbnailJob = parentJob.scope(CoroutineDispatchers.UI).launch {
                    // The size of the thumbnail list picks the branch: one entry uses index 0,
                    // more than one uses index 1, and an empty list hides the image.
                    item.thumbnailInfoList().run {
                        when {
                            size == 1 -> {

                                val imageView = itemView.report_form_sensor_item_imageView

                                // Typed as Any so the when below can branch on the entry's runtime
                                // type.
                                val thumbnailInfo: Any = this[0]

                                val options = RequestOptions()

                                // A null placeholder (the Attachment case) falls back to
                                // icon_file_image wherever it is used below.
                                val placeholder: Int?
                                val path: String?

                                when(thumbnailInfo) {
                                    is Mission -> {
                                        placeholder = R.drawable.ic_map_thumbnail_default
                                        path = KoinInjector.koin().get<ResponderFileTransferMediator>().missionThumbnailDownloader.tryLoadFilePath(thumbnailInfo)
                                    }
                                    is OfflineMapArea -> {
                                        placeholder = R.drawable.ic_map_thumbnail_default
                                        path = KoinInjector.koin().get<ResponderFileTransferMediator>().mapAreaThumbnailDownloader.tryLoadFilePath(thumbnailInfo)
                                    }
                                    is Task -> {
                                        placeholder = R.drawable.ic_unknown_task_status
                                        // Task thumbnails are looked up by the task's status and
                                        // mission id, not by the Task object itself.
                                        path = KoinInjector.koin().get<ResponderFileTransferMediator>().taskStatusThumbnailDownloader.tryLoadFilePath(
                                            ResponderFileTransferMediator.TaskStatusInfo(thumbnailInfo.status, thumbnailInfo.missionId))
                                    }
                                    is ResponderFileTransferMediator.ReportFormThumbnailInfo -> {
                                        placeholder = R.drawable.ic_report_form_default
                                        path = KoinInjector.koin().get<ResponderFileTransferMediator>().reportFormThumbnailDownloader.tryLoadFilePath(thumbnailInfo)
                                    }
                                    is Attachment -> {
                                        placeholder = null
                                        path = KoinInjector.koin().get<ResponderFileTransferMediator>().attachmentThumbnailDownloader.tryLoadFilePath(thumbnailInfo)
                                    }
                                    else -> {
                                        // An entry of any other type has no downloader, so the
                                        // generic file icon is shown without a load.
                                        placeholder = R.drawable.icon_file_image
                                        path = null
                                    }
                                }

                                if (path != null) {
                                    try {
                                        // error(...) covers a load that fails inside Glide, while
                                        // the catch below covers a FileNotFoundException thrown
                                        // during the call; clearOnDetach ties the request to the
                                        // view's attachment.
                                        Glide.with(imageView.context).load(path).apply(options.error(placeholder ?: R.drawable.icon_file_image)).into(imageView).clearOnDetach()
                                    } catch (e: FileNotFoundException) {
                                        imageView.setImageResource(placeholder ?: R.drawable.icon_file_image)
                                    }
                                } else {
                                    // No path resolved: the placeholder is shown directly and no
                                    // Glide request is made.
                                    imageView.setImageResource(placeholder ?: R.drawable.icon_file_image)
                                }
                            }
                            // With two or more entries the second is shown; for example, a list of
                            // three entries uses this[1]. Apart from the index, the steps match
                            // the single-entry branch.
                            size > 1 -> {

                                val imageView = itemView.report_form_sensor_item_imageView

                                val thumbnailInfo: Any = this[1]

                                val options = RequestOptions()

                                val placeholder: Int?
                                val path: String?

                                when(thumbnailInfo) {
                                    is Mission -> {
                                        placeholder = R.drawable.ic_map_thumbnail_default
                                        path = KoinInjector.koin().get<ResponderFileTransferMediator>().missionThumbnailDownloader.tryLoadFilePath(thumbnailInfo)
                                    }
                                    is OfflineMapArea -> {
                                        placeholder = R.drawable.ic_map_thumbnail_default
                                        path = KoinInjector.koin().get<ResponderFileTransferMediator>().mapAreaThumbnailDownloader.tryLoadFilePath(thumbnailInfo)
                                    }
                                    is Task -> {
                                        placeholder = R.drawable.ic_unknown_task_status
                                        path = KoinInjector.koin().get<ResponderFileTransferMediator>().taskStatusThumbnailDownloader.tryLoadFilePath(
                                            ResponderFileTransferMediator.TaskStatusInfo(thumbnailInfo.status, thumbnailInfo.missionId))
                                    }
                                    is ResponderFileTransferMediator.ReportFormThumbnailInfo -> {
                                        placeholder = R.drawable.ic_report_form_default
                                        path = KoinInjector.koin().get<ResponderFileTransferMediator>().reportFormThumbnailDownloader.tryLoadFilePath(thumbnailInfo)
                                    }
                                    is Attachment -> {
                                        placeholder = null
                                        path = KoinInjector.koin().get<ResponderFileTransferMediator>().attachmentThumbnailDownloader.tryLoadFilePath(thumbnailInfo)
                                    }
                                    else -> {
                                        placeholder = R.drawable.icon_file_image
                                        path = null
                                    }
                                }

                                if (path != null) {
                                    try {
                                        Glide.with(imageView.context).load(path).apply(options.error(placeholder ?: R.drawable.icon_file_image)).into(imageView).clearOnDetach()
                                    } catch (e: FileNotFoundException) {
                                        imageView.setImageResource(placeholder ?: R.drawable.icon_file_image)
                                    }
                                } else {
                                    imageView.setImageResource(placeholder ?: R.drawable.icon_file_image)
                                }
                            }
                            else -> {
                                // Reached only when the thumbnail list is empty.
                                itemView.report_form_sensor_item_imageView.visibility = View.GONE
                            }
                        }
                    }
                }
            }

            // For example, triggers labelled "Alarm" and "Notify" give "Alarm, Notify". The result
            // is null when sensorInfo or triggers is null, and an empty trigger list gives an
            // empty string.
            val actionsStr = item.settings.sensorInfo?.triggers?.joinToString(", ") { it.label }

            itemView.report_form_sensor_item_title_textView.text = item.title
            itemView.report_form_sensor_item_desc_textView.text = item.description
            // A null actionsStr is shown as empty text, so the row keeps no text from an earlier
            // item.
            itemView.report_form_sensor_item_actions_textView.text = actionsStr ?: ""
        }
    }
}
