/*
 * Shows a mission's materials as a RecyclerView list split into an on-device section and an
 * available-for-download section, each under a header row. updateState takes the latest item
 * states and the offline flag, rebuilds a flat list that mixes SectionTitle headers with
 * MaterialItemState rows, and redraws everything. getItemViewType, onCreateViewHolder and
 * onBindViewHolder then read that list by position. Each row's look, overflow menu and click
 * targets follow its DownloadState, and user actions go up through the five constructor callbacks
 * instead of being handled here. Downloading rows collect their progress flow in coroutines
 * parented to one ParentJob, which is cancelled when the adapter leaves its RecyclerView.
 */
package com.esri.responder.tennineone.screen.missionOverview.missionMaterials

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState
import com.esri.responder.tennineone.architecture.database.entity.common.enums.FileType
import com.esri.responder.tennineone.architecture.database.entity.mission.Material
import com.esri.responder.tennineone.architecture.dependencyInjection.activity
import com.esri.responder.tennineone.architecture.dependencyInjection.getString
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.util.DateFormatType
import com.esri.responder.tennineone.common.util.formatByteCount
import com.esri.responder.tennineone.common.util.formatDate
import com.esri.responder.tennineone.common.util.addPopUpClickListener
import com.esri.responder.tennineone.common.util.showConfirmationDialog
import com.esri.responder.tennineone.common.view.recyclerView.BaseViewHolder
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * Passes each user action to a constructor callback. onDownload serves both first downloads and
 * updates, and onDownloadAll takes no material because it applies to the whole section.
 */
class MaterialItemAdapter(private val onDownload: (Material) -> Unit, private val onDownloadAll: () -> Unit,
                          private val onCancelDownload: (Material) -> Unit, private val onViewFile: (Material) -> Unit,
                          private val onDeleteFile: (Material) -> Unit) : RecyclerView.Adapter<BaseViewHolder<*>>() {

    /**
     * The ordinals of these values are the integer view types, so onCreateViewHolder can map an
     * ordinal back with values()[viewType].
     */
    private enum class ViewType {
        TITLE, MATERIAL_ITEM
    }

    /**
     * These values are also stored directly in data as the header entries, so one list drives both
     * the headers and the rows.
     */
    enum class SectionTitle {
        ON_DEVICE, AVAILABLE
    }

    private val items = mutableListOf<MaterialsModel.MaterialItemState>()
    /**
     * Holds elements of two types, SectionTitle or MaterialItemState, in display order; position n
     * in the RecyclerView is data[n].
     */
    private val data = mutableListOf<Any>()
    private var isOfflineMode = false
    /**
     * Parent of every row's progress-collecting coroutine, so all of them can be stopped at once.
     */
    private var parentJob: ParentJob = ParentJob()

    /**
     * offlineMode is stored before notifyDataSetChanged, so the rebind it triggers already sees
     * the new mode in the header action and the menu helpers.
     */
    fun updateState(items: List<MaterialsModel.MaterialItemState>, offlineMode: Boolean) {
        isOfflineMode = offlineMode
        this.items.clear()
        this.items.addAll(items)
        data.clear()

        // An item whose state is none of the four checked here ends up in neither section and is
        // not shown.
        val materialsOnDevice = items.filter { it.downloadState is DownloadState.DOWNLOADED || it.downloadState is DownloadState.UPDATE_AVAILABLE }
            .sortedBy { it.material.title }
        val materialsAvailable = items.filter { it.downloadState is DownloadState.DOWNLOAD_AVAILABLE || it.downloadState is DownloadState.DOWNLOADING }
            .sortedBy { it.material.title }

        // A section with no items gets no header either. For example, A (DOWNLOADED, title "b"), B
        // (DOWNLOADING, "a") and C (UPDATE_AVAILABLE, "a") give [ON_DEVICE, C, A, AVAILABLE, B].
        if (materialsOnDevice.isNotEmpty()) {
            data.add(SectionTitle.ON_DEVICE)
            data.addAll(materialsOnDevice)
        }

        if (materialsAvailable.isNotEmpty()) {
            data.add(SectionTitle.AVAILABLE)
            data.addAll(materialsAvailable)
        }

        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        // viewType is always an ordinal produced by getItemViewType, so the index is in range.
        return when (ViewType.values()[viewType]) {
            ViewType.TITLE -> TitleItemViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.section_title_item_layout, parent, false))
            ViewType.MATERIAL_ITEM -> MaterialItemStateViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.mission_material_item_layout, parent, false))
        }
    }

    /**
     * The casts below hold because getItemViewType picked the holder type from the same element of
     * data.
     */
    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        val data = data[position]

        when (holder) {
            is TitleItemViewHolder -> holder.bind(data as SectionTitle)
            is MaterialItemStateViewHolder -> holder.bind(data as MaterialsModel.MaterialItemState)
        }
    }

    override fun getItemCount(): Int = data.size

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // The screen is closed: the progress collectors stop, and rows bound again start theirs.
        parentJob.cancel()
    }

    override fun getItemViewType(position: Int): Int {
        val data = this.data[position]

        // updateState only ever adds SectionTitle and MaterialItemState, so the else branch is
        // reached only if something else is put into data.
        return when (data) {
            is SectionTitle -> ViewType.TITLE.ordinal
            is MaterialsModel.MaterialItemState -> ViewType.MATERIAL_ITEM.ordinal
            else -> throw IllegalArgumentException("Invalid type of data $position")
        }
    }

    /**
     * Reads the outer adapter's isOfflineMode and callbacks, which is why it is an inner class.
     */
    inner class TitleItemViewHolder(view: View) : BaseViewHolder<SectionTitle>(view) {

        override fun bind(item: SectionTitle) {
            val sectionTitleTextView = itemView.findViewById<TextView>(R.id.section_title_name_textView)
            sectionTitleTextView.text = getSectionTitleText(item)

            // The action is shown only on the AVAILABLE header while online. A recycled holder
            // that last showed that header must have the action hidden again, which the else
            // branch does.
            if (item == SectionTitle.AVAILABLE && !isOfflineMode) {
                itemView.findViewById<TextView>(R.id.section_title_action_textView).text =
                    getString(R.string.download_all)
                itemView.findViewById<TextView>(R.id.section_title_action_textView).visibility =
                    View.VISIBLE
                itemView.findViewById<TextView>(R.id.section_title_action_textView)
                    .setOnClickListener { activity.let {
                        // Download all starts only after the user confirms in the dialog.
                        it.showConfirmationDialog(
                            it.getString(R.string.download_all_additional_materials),
                            { onDownloadAll() }
                        )
                    } }
            } else
                itemView.findViewById<TextView>(R.id.section_title_action_textView).visibility = View.GONE
        }

        private fun getSectionTitleText(item: SectionTitle): String =
            when (item) {
                SectionTitle.ON_DEVICE ->
                    getString(R.string.on_device)
                SectionTitle.AVAILABLE ->
                    getString(R.string.available_for_download)
            }
    }

    inner class MaterialItemStateViewHolder(view: View) : BaseViewHolder<MaterialsModel.MaterialItemState>(view) {

        /**
         * Reused across binds. Each branch clears it before filling it, so entries from a previous
         * item do not pile up.
         */
        private val menuItems = mutableListOf<Pair<String, () -> Unit>>()

        /**
         * The collector started for the item currently bound, if that item is downloading.
         */
        private var progressJob: Job? = null

        /**
         * Runs on every bind before the state branch. Only a DOWNLOAD_AVAILABLE state that carries
         * an error makes the icon visible again, through setError.
         */
        private fun resetErrors(item: Material) {
            itemView.findViewById<ImageView>(R.id.mission_resource_item_error_imageView).visibility =
                View.GONE
            itemView.findViewById<ImageView>(R.id.mission_resource_item_error_imageView).setOnClickListener(null)
        }

        /**
         * Replaces the overflow menu with the error icon. Confirming the dialog behind the icon
         * retries the download through onDownload.
         */
        fun setError(item: Material, errorString: String) {
            itemView.findViewById<ImageView>(R.id.mission_resource_item_overflow_button).visibility =
                View.GONE
            itemView.findViewById<ConstraintLayout>(R.id.mission_resource_item_downloading_layout).visibility =
                View.GONE
            itemView.findViewById<ImageView>(R.id.mission_resource_item_error_imageView).visibility =
                View.VISIBLE
            itemView.findViewById<ImageView>(R.id.mission_resource_item_error_imageView)
                .setOnClickListener {
                    activity.showConfirmationDialog(
                        errorString,
                        { onDownload(item) },
                        getString(R.string.download_error),
                        true, true
                    )
                }
        }

        override fun bind(item: MaterialsModel.MaterialItemState) {
            // A recycled holder could still be collecting an earlier item's progress and writing
            // it into this row's bar, so that collector is cancelled first.
            progressJob?.cancel()
            progressJob = null

            with(itemView) {
                // Only the DOWNLOADED and UPDATE_AVAILABLE branches set a row click, so it is
                // cleared here; otherwise a reused row could still open the file of a previous
                // item.
                setOnClickListener(null)
                findViewById<TextView>(R.id.mission_resource_item_title_textView).text =
                    item.material.title
                findViewById<TextView>(R.id.mission_resource_item_size_textView).text =
                    formatByteCount(item.material.fileSizeBytes)
                findViewById<TextView>(R.id.mission_resource_item_date_textView).text =
                    item.material.modifiedDate.formatDate(DateFormatType.MATERIAL_ITEM)

                val mapImageView = findViewById<ImageView>(R.id.mission_resource_item_map_imageView)
                // The when is used as an expression without else, so it must list every FileType;
                // adding a new type requires a case here.
                mapImageView.setImageResource(
                    when (item.material.type) {
                        FileType.IMAGE_JPEG, FileType.IMAGE_JPG, FileType.IMAGE_TIF, FileType.IMAGE_TIFF,
                        FileType.IMAGE_PNG -> R.drawable.icon_file_image
                        FileType.PDF -> R.drawable.icon_file_pdf
                        FileType.CSV -> R.drawable.icon_csv
                        FileType.MICROSOFT_WORD, FileType.MICROSOFT_WORD_2003 -> R.drawable.icon_ms_word
                        FileType.MICROSOFT_EXCEL, FileType.MICROSOFT_EXCEL_2003 -> R.drawable.icon_ms_excel
                        FileType.MICROSOFT_POWERPOINT, FileType.MICROSOFT_POWERPOINT_2003 -> R.drawable.icon_presentation
                        FileType.ANY, FileType.UNKNOWN -> R.drawable.icon_file_generic
                    }
                )

                resetErrors(item.material)

                when (val downloadState: DownloadState = item.downloadState) {
                    is DownloadState.DOWNLOAD_AVAILABLE -> {
                        findViewById<ImageView>(R.id.mission_resource_item_overflow_button).visibility =
                            View.VISIBLE
                        findViewById<ConstraintLayout>(R.id.mission_resource_item_downloading_layout).visibility =
                            View.GONE
                        findViewById<TextView>(R.id.mission_resource_item_download_status_textView).visibility =
                            View.VISIBLE
                        findViewById<TextView>(R.id.mission_resource_item_download_status_textView).text =
                            getString(R.string.available)
                        findViewById<ImageView>(R.id.mission_resource_item_download_status_icon).setImageResource(
                            R.drawable.icon_file_download_black_24dp
                        )

                        // When offline, addDownloadMenuItem adds nothing, so the popup gets an
                        // empty list.
                        menuItems.clear()
                        addDownloadMenuItem(menuItems, item)
                        findViewById<ImageView>(R.id.mission_resource_item_overflow_button).addPopUpClickListener(
                            menuItems
                        )

                        // The error value is delivered through getValue's callback, and setError
                        // runs with the resolved text.
                        downloadState.error?.also { errorString ->
                            errorString.getValue { setError(item.material, it) }
                        }
                    }
                    is DownloadState.DOWNLOADING -> {
                        // Resets the bar so a recycled row does not show the previous download's
                        // progress before the first emission arrives.
                        findViewById<ProgressBar>(R.id.mission_resource_item_download_progressBar).progress = 0
                        findViewById<ImageView>(R.id.mission_resource_item_overflow_button).visibility =
                            View.GONE
                        findViewById<ConstraintLayout>(R.id.mission_resource_item_downloading_layout).visibility =
                            View.VISIBLE
                        findViewById<TextView>(R.id.mission_resource_item_download_status_textView).visibility =
                            View.GONE
                        findViewById<ImageView>(R.id.mission_resource_item_download_status_icon).setImageResource(
                            R.drawable.icon_file_download_black_24dp
                        )
                        // Tapping the downloading area cancels the download and sets the bar back
                        // to zero at once, without waiting for a new state.
                        findViewById<ConstraintLayout>(R.id.mission_resource_item_downloading_layout).setOnClickListener {
                            onCancelDownload(item.material)
                            findViewById<ProgressBar>(R.id.mission_resource_item_download_progressBar).progress =
                                0
                        }

                        // Mirror the download progress into the progress bar
                        progressJob = parentJob.scope(CoroutineDispatchers.NETWORK).launch {
                            // Each emitted progress value is written straight into the bar until
                            // this job or parentJob is cancelled.
                            downloadState.progressObservable.collect { progress ->
                                findViewById<ProgressBar>(R.id.mission_resource_item_download_progressBar).progress =
                                    progress
                            }
                        }
                    }
                    is DownloadState.DOWNLOADED -> {
                        findViewById<ImageView>(R.id.mission_resource_item_overflow_button).visibility =
                            View.VISIBLE
                        findViewById<ConstraintLayout>(R.id.mission_resource_item_downloading_layout).visibility =
                            View.GONE
                        findViewById<TextView>(R.id.mission_resource_item_download_status_textView).visibility =
                            View.GONE
                        findViewById<ImageView>(R.id.mission_resource_item_download_status_icon).setImageResource(
                            R.drawable.eaf_check_green
                        )
                        // Only states with the file on the device make the whole row open the
                        // file.
                        setOnClickListener { onViewFile(item.material) }

                        menuItems.clear()
                        addRemoveMenuItem(menuItems, item)
                        findViewById<ImageView>(R.id.mission_resource_item_overflow_button).addPopUpClickListener(
                            menuItems
                        )
                    }
                    is DownloadState.UPDATE_AVAILABLE -> {
                        findViewById<ImageView>(R.id.mission_resource_item_overflow_button).visibility =
                            View.VISIBLE
                        findViewById<ConstraintLayout>(R.id.mission_resource_item_downloading_layout).visibility =
                            View.GONE
                        findViewById<TextView>(R.id.mission_resource_item_download_status_textView).visibility =
                            View.VISIBLE
                        findViewById<TextView>(R.id.mission_resource_item_download_status_textView).text =
                            getString(R.string.update_available)
                        findViewById<ImageView>(R.id.mission_resource_item_download_status_icon).setImageResource(
                            R.drawable.eaf_check_green
                        )
                        setOnClickListener { onViewFile(item.material) }

                        // Update comes first and appears only online; remove is always listed, so
                        // offline the menu holds just remove.
                        menuItems.clear()
                        addUpdateMenuItem(menuItems, item)
                        addRemoveMenuItem(menuItems, item)
                        findViewById<ImageView>(R.id.mission_resource_item_overflow_button).addPopUpClickListener(
                            menuItems
                        )
                    }
                }
            }
        }
    }

    /**
     * Offline mode leaves the menu unchanged instead of adding a disabled entry.
     */
    private fun addDownloadMenuItem(menu: MutableList<Pair<String, () -> Unit>>, item: MaterialsModel.MaterialItemState) {
        if (!isOfflineMode)
            menu.add(Pair(getString(R.string.download_file)) {
                onDownload(item.material)
            })
    }

    /**
     * Uses the same onDownload callback as a first download; the update differs only in the menu
     * label.
     */
    private fun addUpdateMenuItem(menu: MutableList<Pair<String, () -> Unit>>, item: MaterialsModel.MaterialItemState) {
        if (!isOfflineMode)
            menu.add(Pair(getString(R.string.update_file)) {
                onDownload(item.material)
            })
    }

    /**
     * Not gated by offline mode, because removing a local file needs no network. onDeleteFile runs
     * only after the user confirms the dialog.
     */
    private fun addRemoveMenuItem(menu: MutableList<Pair<String, () -> Unit>>, item: MaterialsModel.MaterialItemState) {
        menu.add(Pair(getString(R.string.remove_file)) {
            val deleteText = getString(R.string.delete_file)
            activity.showConfirmationDialog(getString(R.string.delete_file_desc),
                { onDeleteFile(item.material) }, deleteText)
        })
    }
}
