/*
 * Shows missions newest first, one row each with a title, a formatted date and a thumbnail loaded
 * in the background. updateData replaces the whole list and redraws it, and rows are bound as they
 * scroll into view. Each row starts its thumbnail coroutine under the adapter's shared ParentJob,
 * so detaching the adapter from its RecyclerView cancels every pending load. A row also cancels
 * its own previous load before rebinding, because recycled holders are reused for other missions.
 */
package com.esri.responder.tennineone.screen.missionList

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.util.DateFormatType
import com.esri.responder.tennineone.common.util.formatDate
import com.esri.responder.tennineone.common.util.tryLoadFilePath
import com.esri.responder.tennineone.common.view.recyclerView.BaseViewHolder

import java.io.FileNotFoundException

import kotlinx.android.synthetic.main.mission_list_item_layout.view.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MissionListAdapter(val onItemClick: (Mission) -> Unit) : RecyclerView.Adapter<MissionListAdapter.ViewHolder>() {

    private val missions = mutableListOf<Mission>()

    private val parentJob = ParentJob()

    fun updateData(missions: List<Mission>) {
        this.missions.clear()
        // Sorting copies the incoming list, so later changes to the caller's list have no effect
        // until the next updateData; the mission with the latest modifiedDate ends up at position
        // 0.
        this.missions.addAll(missions.sortedByDescending { it.modifiedDate })
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.mission_list_item_layout, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(missions[position])
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Cancels thumbnail coroutines launched from every row, because they all run in scopes
        // taken from this one parentJob.
        parentJob.cancel()
    }

    override fun getItemCount(): Int = missions.size

    inner class ViewHolder(view: View) : BaseViewHolder<Mission>(view) {

        private var thumbnailJob: Job? = null

        override fun bind(item: Mission) {
            // A recycled holder may still be loading the thumbnail of the mission it showed
            // before, so that job is stopped first.
            thumbnailJob?.cancel()
            itemView.mission_list_item_title_textView.text = item.title
            itemView.mission_list_item_date_textView.text = item.modifiedDate.formatDate(DateFormatType.MISSION_LIST)
            itemView.setOnClickListener { onItemClick(item) }
            thumbnailJob = parentJob.scope(CoroutineDispatchers.UI).launch {
                val view = itemView.mission_list_item_thumbnail_imageView

                val options = RequestOptions()

                // Shown when no thumbnail file could be loaded
                val defaultImage = R.drawable.ic_map_thumbnail_default

                val thumbnailDownloader = KoinInjector.koin().get<ResponderFileTransferMediator>().missionThumbnailDownloader
                // A null path falls through to the default image below; a found path goes to
                // Glide, which also shows the default image if loading fails.
                tryLoadFilePath(thumbnailDownloader, item)?.let {
                    try {
                        Glide.with(view.context)
                            .load(it)
                            .apply(options.error(defaultImage))
                            .into(view).clearOnDetach()
                    } catch(exception: FileNotFoundException) {
                        // A missing file falls back to the default image as well.
                        view.setImageResource(defaultImage)
                    }
                } ?: kotlin.run {
                    view.setImageResource(defaultImage)
                }
            }
        }
    }
}
