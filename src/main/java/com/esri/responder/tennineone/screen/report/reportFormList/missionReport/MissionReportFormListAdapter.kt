/*
 * Shows report forms as RecyclerView rows with a title, a description, a start button and an
 * optional thumbnail. updateReportFormList replaces the backing list and triggers a full rebind,
 * and each ViewHolder then fills its row from one ReportForm. Each row's thumbnail is resolved in
 * a coroutine launched from the adapter's shared parentJob, and that job is cancelled when the
 * adapter detaches from its RecyclerView. Clicking the start button passes the bound form to the
 * onReportFormClick callback supplied by the owner.
 */
package com.esri.responder.tennineone.screen.report.reportFormList.missionReport

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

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
import com.esri.responder.tennineone.common.util.setDebounceListener
import com.esri.responder.tennineone.common.util.tryLoadFilePath
import com.esri.responder.tennineone.common.view.recyclerView.BaseViewHolder

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import java.io.FileNotFoundException

/**
 * onReportFormClick receives the ReportForm of the row whose start button was pressed.
 */
class MissionReportFormListAdapter(private val onReportFormClick: (ReportForm) -> Unit) : RecyclerView.Adapter<MissionReportFormListAdapter.ViewHolder>() {

    private val parentJob = ParentJob()

    private val reportFormList = ArrayList<ReportForm>()

    /**
     * The items are copied into the adapter's own list, so later changes to the caller's list are
     * not seen; notifyDataSetChanged makes every visible row rebind and restart its thumbnail job.
     */
    fun updateReportFormList(reportForms: List<ReportForm>){
        this.reportFormList.clear()
        this.reportFormList.addAll(reportForms)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.report_form_mission_item_layout, parent, false)
        return ViewHolder(view)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val report = reportFormList[position]
        holder.bind(report)
    }

    /**
     * Cancels parentJob, under whose scope every row's thumbnail coroutine is launched.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)

        parentJob.cancel()
    }

    override fun getItemCount(): Int {
        return reportFormList.size
    }

    inner class ViewHolder(view: View) : BaseViewHolder<ReportForm>(view) {

        private var thumbnailJob:Job? = null
        override fun bind(item: ReportForm) {
            // Holders are recycled, so the previous row's launch is cancelled first; otherwise it
            // could finish later and write a stale thumbnail into the reused views.
            thumbnailJob?.cancel()
            thumbnailJob = parentJob.scope(CoroutineDispatchers.UI).launch {
                // The list is built inside the launched coroutine, so the indicator and image
                // views are only updated once it returns.
                val thumbnailInfoList = item.thumbnailInfoList()

                val moreSymbolsImageView: ImageView = itemView.findViewById(R.id.report_form_mission_item_more_symbols_imageView)
                // With one entry the indicator stays hidden; with two or more it shows, and the
                // second entry's thumbnail is used below.
                moreSymbolsImageView.visibility = if (thumbnailInfoList.size > 1) View.VISIBLE else View.GONE


                if (thumbnailInfoList.isNotEmpty()){
                    val missionItemImageView: ImageView = itemView.findViewById(R.id.report_form_mission_item_symbol_imageView)
                    // With several thumbnails the second entry is shown next to the "more" indicator
                    val thumbnailInfo: Any = if (thumbnailInfoList.size > 1) thumbnailInfoList[1] else thumbnailInfoList[0]
                    // The mediator is looked up from Koin only when a matching branch first reads
                    // it, so a thumbnail of any other type never touches the injector.
                    val thumbnailDownloader by lazy { KoinInjector.koin().get<ResponderFileTransferMediator>() }
                    var defaultThumbnailRes = R.drawable.icon_file_image
                    val requestOptions = RequestOptions()

                    var filePath:String? = null
                    // There is no else branch: any other type leaves filePath null, and the row
                    // shows icon_file_image.
                    when (thumbnailInfo) {
                        is Mission -> {
                            defaultThumbnailRes = R.drawable.ic_map_thumbnail_default
                            filePath = thumbnailDownloader.missionThumbnailDownloader.tryLoadFilePath(thumbnailInfo)
                        }
                        is OfflineMapArea -> {
                            defaultThumbnailRes = R.drawable.ic_map_thumbnail_default
                            filePath = thumbnailDownloader.mapAreaThumbnailDownloader.tryLoadFilePath(thumbnailInfo)
                        }
                        is Task -> {
                            defaultThumbnailRes = R.drawable.ic_unknown_task_status
                            // Task thumbnails are looked up by the task's status and missionId
                            // rather than by the Task itself.
                            filePath = thumbnailDownloader.taskStatusThumbnailDownloader.tryLoadFilePath(ResponderFileTransferMediator.TaskStatusInfo(thumbnailInfo.status, thumbnailInfo.missionId))
                        }
                        is ResponderFileTransferMediator.ReportFormThumbnailInfo -> {
                            defaultThumbnailRes = R.drawable.ic_report_form_default
                            filePath = thumbnailDownloader.reportFormThumbnailDownloader.tryLoadFilePath(thumbnailInfo)
                        }
                        is Attachment -> {
                            // Attachments keep the generic icon_file_image default.
                            filePath = thumbnailDownloader.attachmentThumbnailDownloader.tryLoadFilePath(thumbnailInfo)
                        }
                    }

                    if (filePath != null) {
                        // Glide shows defaultThumbnailRes through its error drawable if loading
                        // fails; the catch applies the same default to a FileNotFoundException
                        // thrown while the request is set up.
                        try {
                            Glide.with(missionItemImageView.context)
                                .load(filePath)
                                .apply(requestOptions.error(defaultThumbnailRes))
                                .into(missionItemImageView)
                                .clearOnDetach()
                        } catch (e: FileNotFoundException) {
                            missionItemImageView.setImageResource(defaultThumbnailRes)
                        }
                    } else {
                        missionItemImageView.setImageResource(defaultThumbnailRes)
                    }
                }
            }

            // Text and the button listener are set synchronously outside the coroutine, so they
            // appear as soon as the row binds, while the thumbnail fills in later.
            itemView.findViewById<TextView>(R.id.report_form_mission_item_title_textView).text = item.title
            itemView.findViewById<TextView>(R.id.report_form_mission_item_desc_textView).text = item.description

            // The lambda captures this bind's item, so a click reports the form that was bound to
            // this row.
            itemView.findViewById<ImageButton>(R.id.report_form_mission_item_start_button).setDebounceListener{
                onReportFormClick(item)
            }
        }
    }
}
