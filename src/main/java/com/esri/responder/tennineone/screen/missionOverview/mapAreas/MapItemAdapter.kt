/*
 * Shows a mission's map areas in a RecyclerView, grouped into a current-map section, an on-device
 * section and a download section, each headed by a title row. updateData stores the incoming items
 * and offline flag, rebuilds the flat row list through reSyncData, and keeps one coroutine per
 * offline area that watches its download state. Row holders draw each offline area by its download
 * state, attach overflow menus built from the adapter's callbacks, and run thumbnail, state and
 * progress coroutines under the shared parentJob. Holders cancel their earlier coroutines on every
 * bind, and detaching from the RecyclerView cancels all of them at once.
 */
package com.esri.responder.tennineone.screen.missionOverview.mapAreas

import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState
import com.esri.responder.tennineone.architecture.database.entity.mission.OfflineMapArea
import com.esri.responder.tennineone.architecture.dependencyInjection.getString
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers.UI
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.util.DateFormatType
import com.esri.responder.tennineone.common.util.formatByteCount
import com.esri.responder.tennineone.common.util.formatDate
import com.esri.responder.tennineone.common.util.addPopUpClickListener
import com.esri.responder.tennineone.common.view.recyclerView.BaseViewHolder
import com.esri.responder.tennineone.screen.missionOverview.mapAreas.MapAreasModel.ViewState.MapItem
import kotlinx.android.synthetic.main.alert_error_dialog.view.*
import kotlinx.android.synthetic.main.map_areas_offline_item_layout.view.*
import kotlinx.android.synthetic.main.map_areas_online_item_layout.view.*
import kotlinx.android.synthetic.main.section_title_item_layout.view.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch

/**
 * Row clicks and overflow-menu entries go out through the constructor callbacks, and download
 * state is read from the downloader taken from downloadMediator.
 */
class MapItemAdapter(
    internal val onAvailableItemSelected: (MapAreasModel.ViewState.MapItem) -> Unit,
    private val onMakeCurrent: (MapAreasModel.ViewState.MapItem) -> Unit,
    internal val onDownloadAll: () -> Unit,
    internal val onDownload: (OfflineMapArea) -> Unit,
    private val onRemoveDownloadFile: (OfflineMapArea) -> Unit,
    internal val onCancelDownload: (OfflineMapArea) -> Unit,
    downloadMediator: ResponderFileTransferMediator
) : RecyclerView.Adapter<BaseViewHolder<*>>() {
    /**
     * Each constant's ordinal is the int view type: getItemViewType returns it and
     * onCreateViewHolder indexes values() with it, so the two stay in step if the constants are
     * reordered.
     */
    private enum class ViewType {
        TITLE,
        OFFLINE_MAP_AREA,
        CONNECTED_MAP
    }

    /**
     * Set by updateData; when true, the Download all action and the download and update menu
     * entries are left out.
     */
    private var isOfflineMode = false
    /**
     * The flattened rows actually shown, SectionTitle headers mixed with MapItem rows and rebuilt
     * by reSyncData; getItemCount, getItemViewType and onBindViewHolder all index into it.
     */
    private val data = mutableListOf<Any>()
    /**
     * The last list passed to updateData, kept so reSyncData can rebuild the rows again without a
     * new list.
     */
    private val items = mutableListOf<MapItem>()
    /**
     * Parent of every coroutine the adapter and its holders launch, so one cancel in
     * onDetachedFromRecyclerView stops them all.
     */
    private val parentJob = ParentJob()
    internal val downloader: ResponderFileTransferMediator.Downloader<OfflineMapArea> = downloadMediator.mapAreaFileDownloader
    /**
     * One watcher coroutine per offline area id; updateData uses it to start a watcher only once
     * per area and to cancel watchers of areas that are gone.
     */
    private val downloadWatchers = mutableMapOf<String, Job>()

    /**
     * Replaces the whole item list, rebuilds the rows, then reconciles download watchers with the
     * new offline areas. Example: with watchers for ids a and b and a new list holding offline
     * areas b and c, the watcher for a is cancelled and removed, b's is kept and one is launched
     * for c. Online maps never get a watcher.
     */
    fun updateData(mapAreas: List<MapItem>, offlineMode: Boolean) {
        isOfflineMode = offlineMode
        items.apply {
            clear()
            addAll(mapAreas)
        }

        reSyncData()

        // Clear up watchers of map areas that don't exist anymore
        items.filterIsInstance<MapItem.OfflineMap>().let { list ->
            (downloadWatchers.keys - list.map { it.offlineMapArea.id }).forEach {
                // Removing the entry as well as cancelling it lets the area get a fresh watcher if
                // it comes back in a later list.
                downloadWatchers.remove(it)?.cancel()
            }
        }

        // Add watcher for any download process of a new map
        items.filterIsInstance<MapItem.OfflineMap>().forEach { mapAreaItem ->
            if (downloadWatchers[mapAreaItem.offlineMapArea.id] == null) {
                // The watcher runs on the UI dispatcher under parentJob, so it ends when the
                // adapter is detached.
                downloadWatchers[mapAreaItem.offlineMapArea.id] = parentJob.scope(UI).launch {
                    observeDownloadState(mapAreaItem, this@MapItemAdapter)
                }
            }
        }
    }

    /**
     * Synchronized on the adapter so two rebuilds cannot interleave their clear and add calls on
     * data.
     */
    @Synchronized
    internal fun reSyncData() {
        // Rows are rebuilt from scratch out of items and the downloader's current states; nothing
        // from the previous row list is kept.
        data.clear()
        val offlineItems = items.filterIsInstance<MapItem.OfflineMap>()
        // The current map may be online or offline and is shown alone in the first section.
        val currentItem = items.find { it.isCurrentMap() }
        val onDeviceAlternateAreas = items.filterIsInstance<MapItem.OnlineMap>().sortedBy { it.title }
        // An offline area counts as on the device when downloaded or when an update is available,
        // the same test as isFileDownloaded.
        val onDeviceSavedAreas = offlineItems.filter {
            downloader.downloadState(it.offlineMapArea).value is DownloadState.DOWNLOADED ||
                    downloader.downloadState(it.offlineMapArea).value is DownloadState.UPDATE_AVAILABLE
        }.sortedBy { it.offlineMapArea.title }

        // Online maps come first by title, then saved offline areas by title, with the current map
        // dropped since it already heads the list. Example: online "B", offline "A" downloaded and
        // current, offline "C" downloading gives CURRENT_ITEM, A, AVAILABLE_ON_DEVICE, B,
        // AVAILABLE_FOR_DOWNLOAD, C.
        val onDeviceItems = (onDeviceAlternateAreas.sortedBy { it.title } +
                onDeviceSavedAreas.sortedBy { it.offlineMapArea.title }).filter { !it.isCurrentMap() }
        // An offline area in any state other than the four tested here appears in no section
        // unless it is the current map.
        val downloadItems: List<MapItem.OfflineMap> = offlineItems.filter {
            downloader.downloadState(it.offlineMapArea).value is DownloadState.DOWNLOAD_AVAILABLE ||
                    downloader.downloadState(it.offlineMapArea).value is DownloadState.DOWNLOADING
        }.sortedBy { it.offlineMapArea.title }

        currentItem?.let {
            data.add(SectionTitle.CURRENT_ITEM)
            data.add(currentItem)
        }

        // Section titles are added only when their section has rows, so an empty section leaves no
        // header behind.
        if (onDeviceItems.isNotEmpty()) {
            data.add(SectionTitle.AVAILABLE_ON_DEVICE)
            data.addAll(onDeviceItems)
        }

        if (downloadItems.isNotEmpty()) {
            data.add(SectionTitle.AVAILABLE_FOR_DOWNLOAD)
            data.addAll(downloadItems)
        }

        // Full refresh: every visible row is rebound, which also restarts each holder's coroutines
        // through bind.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {

        // viewType comes from getItemViewType as a ViewType ordinal, so indexing values() turns it
        // back into the constant.
        return when (ViewType.values()[viewType]) {
            ViewType.TITLE -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.section_title_item_layout, parent, false)
                TitleItemViewHolder(view)
            }
            ViewType.OFFLINE_MAP_AREA -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.map_areas_offline_item_layout, parent, false)
                OfflineMapAreaViewHolder(view)
            }
            ViewType.CONNECTED_MAP -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.map_areas_online_item_layout, parent, false)
                ConnectedMapViewHolder(view)
            }
        }
    }

    /**
     * The casts hold because getItemViewType chose the holder type from the same row's class.
     */
    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        val item = data[position]

        when (holder) {
            is TitleItemViewHolder -> holder.bind(item as SectionTitle)
            is OfflineMapAreaViewHolder -> holder.bind(item as MapItem.OfflineMap)
            is ConnectedMapViewHolder -> holder.bind(item as MapItem.OnlineMap)
        }
    }

    override fun getItemCount(): Int = data.size

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // The screen is closed: the watchers and row coroutines stop, and the next updateData
        // starts the watchers again.
        parentJob.cancel()
        // Without clearing, updateData would find an entry for every known id and start no
        // watchers.
        downloadWatchers.clear()
    }

    /**
     * Any row that is neither a SectionTitle nor an online or offline MapItem throws, so data must
     * hold only those types.
     */
    override fun getItemViewType(position: Int): Int {
        val item = data[position]
        return when {
            item is SectionTitle -> ViewType.TITLE.ordinal
            item is MapItem.OfflineMap -> ViewType.OFFLINE_MAP_AREA.ordinal
            item is MapItem.OnlineMap -> ViewType.CONNECTED_MAP.ordinal
            else -> throw IllegalArgumentException("Invalid type of data $position")
        }
    }

    inner class TitleItemViewHolder(view: View) : BaseViewHolder<SectionTitle>(view) {
        val adapter get() = this@MapItemAdapter

        override fun bind(item: SectionTitle) {
            itemView.apply {
                section_title_name_textView.text = getSectionTitleText(item)

                // The else branch also hides the action when a recycled holder showed it for the
                // download header before.
                if (item == SectionTitle.AVAILABLE_FOR_DOWNLOAD && !isOfflineMode) {
                    section_title_action_textView.text = context.getString(R.string.download_all)
                    section_title_action_textView.visibility = VISIBLE
                    section_title_action_textView.setOnClickListener { onDownloadAll() }
                } else {
                    section_title_action_textView.visibility = View.GONE
                }
            }
        }

        /**
         * Each SectionTitle constant maps to one string resource; the when is exhaustive, so a new
         * constant needs a branch here.
         */
        private fun getSectionTitleText(item: SectionTitle): String = when (item) {
            SectionTitle.AVAILABLE_ON_DEVICE -> getString(R.string.available_maps)
            SectionTitle.AVAILABLE_FOR_DOWNLOAD -> getString(R.string.available_for_download)
            SectionTitle.CURRENT_ITEM -> getString(R.string.current_map)
        }
    }

    /**
     * Row for an offline area; bind resets the row and starts its coroutines, and each set method
     * below redraws it for one download state.
     */
    inner class OfflineMapAreaViewHolder(view: View) : BaseViewHolder<MapItem.OfflineMap>(view) {
        val adapter get() = this@MapItemAdapter
        /**
         * Jobs of the current binding, cancelled on rebind so an earlier item's coroutines stop
         * writing into this recycled row.
         */
        private var thumbnailJob: Job? = null
        private var localStateMontiorJob: Job? = null
        private var progressJob: Job? = null
        /**
         * Label and action pairs for the overflow popup, rebuilt by each state method.
         */
        private var menuItems = mutableListOf<Pair<String, () -> Unit>>()

        /**
         * The row gets no click here, since bind cleared it. In offline mode the menu stays empty
         * because addDownloadMenuItem adds nothing.
         */
        internal fun setDownloadAvailable(item: MapItem.OfflineMap, downloadState: DownloadState.DOWNLOAD_AVAILABLE) {
            resetErrors()
            itemView.apply {
                map_areas_offline_overflow_button.visibility = VISIBLE
                map_areas_offline_downloading_layout.visibility = GONE
                map_areas_offline_download_status_textView.visibility = VISIBLE
                map_areas_offline_download_status_textView.text = getString(R.string.available)
                map_areas_offline_download_imageView.setImageResource(R.drawable.icon_file_download_black_24dp)

                menuItems.clear()

                menuItems.addDownloadMenuItem(item)

                map_areas_offline_overflow_button.addPopUpClickListener(menuItems)

                // When the state carries an error, the block handed to getValue switches the row
                // to the error look; resetErrors above has already cleared any earlier error.
                downloadState.error?.getValue {
                    setError(item.offlineMapArea)
                }
            }
        }

        /**
         * The row opens the map on click, and the menu offers make current for a non-current map,
         * update in online mode only, and remove.
         */
        internal fun setUpdateAvailable(item: MapItem.OfflineMap) {
            resetErrors()
            itemView.apply {
                setOnClickListener { onAvailableItemSelected(item) }

                map_areas_offline_overflow_button.visibility = VISIBLE
                map_areas_offline_downloading_layout.visibility = GONE
                map_areas_offline_download_status_textView.visibility = VISIBLE
                map_areas_offline_download_status_textView.text = getString(R.string.update_available)
                map_areas_offline_download_imageView.setImageResource(R.drawable.eaf_check_green)

                menuItems.clear()

                if (!item.isCurrentMap()) {
                    menuItems.addMakeCurrentMenuItem(item)
                }

                menuItems.addUpdateMenuItem(item)
                menuItems.addRemoveMenuItem(item)

                map_areas_offline_overflow_button.addPopUpClickListener(menuItems)
            }
        }

        /**
         * Same as the update case but with no status text and no update entry.
         */
        internal fun setDownloaded(item: MapItem.OfflineMap) {
            resetErrors()
            itemView.apply {
                setOnClickListener { onAvailableItemSelected(item) }

                map_areas_offline_overflow_button.visibility = VISIBLE
                map_areas_offline_downloading_layout.visibility = GONE
                map_areas_offline_download_status_textView.visibility = GONE
                map_areas_offline_download_imageView.setImageResource(R.drawable.eaf_check_green)

                menuItems.clear()

                if (!item.isCurrentMap()) {
                    menuItems.addMakeCurrentMenuItem(item)
                }

                menuItems.addRemoveMenuItem(item)

                map_areas_offline_overflow_button.addPopUpClickListener(menuItems)
            }
        }

        /**
         * During a download the overflow menu is hidden and tapping the progress area cancels the
         * download.
         */
        internal fun setDownloading(item: MapItem.OfflineMap, downloadingState: DownloadState.DOWNLOADING) {
            resetErrors()
            itemView.apply {
                map_areas_offline_overflow_button.visibility = GONE
                map_areas_offline_downloading_layout.visibility = VISIBLE
                map_areas_offline_download_status_textView.visibility = GONE

                map_areas_offline_download_imageView.setImageResource(R.drawable.icon_file_download_black_24dp)

                map_areas_offline_downloading_layout.setOnClickListener {
                    onCancelDownload(item.offlineMapArea)
                }

                // Each downloading state brings its own progress channel, so the previous reader
                // is stopped first to keep two channels from writing the same bar.
                progressJob?.cancel()
                progressJob = parentJob.scope(UI).launch {
                    downloadingState.progress
                        .consumeEach {
                            map_areas_offline_download_progressBar.progress = it.percent
                            // A percent of 0 or below is shown as 1%; for example 0 gives "1%" and
                            // 45 gives "45%".
                            map_areas_offline_download_percentage_textView.text =
                                "${if (it.percent > 0) it.percent else 1}%"
                        }
                }
            }
        }

        /**
         * Hides the menu and progress, shows the warning, and makes the error button open a popup
         * with the same message. It skips resetErrors, since that is what undoes this.
         */
        internal fun setError(item: OfflineMapArea) {
            itemView.apply {
                map_areas_offline_overflow_button.visibility = GONE
                map_areas_offline_downloading_layout.visibility = GONE
                map_areas_offline_download_warning_layout.visibility = VISIBLE
                map_areas_offline_error_button.visibility = VISIBLE
                val errorMessage = getString(R.string.eaf_failed_to_download)
                map_areas_offline_download_warning_textView.text = errorMessage
                map_areas_offline_error_button.setOnClickListener {
                    val popup = PopupWindow(context)
                    val layoutCustom = LayoutInflater.from(context).inflate(R.layout.alert_error_dialog, null)
                    popup.contentView = layoutCustom
                    popup.width = LinearLayout.LayoutParams.WRAP_CONTENT
                    popup.height = LinearLayout.LayoutParams.WRAP_CONTENT
                    popup.isFocusable = true
                    // The popup sits below the button, shifted 280 pixels left, and being
                    // focusable lets it take focus.
                    popup.showAsDropDown(it, -280, 0)
                    layoutCustom.alert_error_message_textView.text = errorMessage
                }
            }
        }

        /**
         * Called at the start of every state method so an error shown for an earlier state or item
         * does not stay on the row.
         */
        private fun resetErrors() {
            itemView.apply {
                map_areas_offline_download_warning_layout.visibility = GONE
                map_areas_offline_error_button.visibility = GONE
            }
        }

        /**
         * Cancelling all three jobs first matters because holders are recycled: otherwise the old
         * item's thumbnail, state or progress coroutine could overwrite this item's row.
         */
        override fun bind(item: MapItem.OfflineMap) {
            thumbnailJob?.cancel()
            localStateMontiorJob?.cancel()
            progressJob?.cancel()

            itemView.apply {
                // Row clicks are cleared here and set again only by the downloaded and
                // update-available states.
                setOnClickListener(null)
                map_areas_offline_title_textView.text = item.offlineMapArea.title
                map_areas_offline_download_size_textView.text = formatByteCount(item.offlineMapArea.fileSizeBytes)
                map_areas_offline_date_textView.text =
                        formatDate(item.offlineMapArea.modifiedDate, DateFormatType.OFFLINE_MAP_ITEM)

                // The placeholder goes in before loading so a recycled row does not keep the
                // previous item's thumbnail while the new one loads.
                thumbnailJob = parentJob.scope(UI).launch {
                    findViewById<ImageView>(R.id.background_imageView).setImageResource(R.drawable.generic_placeholder)

                    visibility = VISIBLE
                    loadOfflineMapThumbnail(this@OfflineMapAreaViewHolder, item)
                }

                // Each download state of the area is drawn as it comes.
                localStateMontiorJob = parentJob.scope(UI).launch {
                    collectOfflineMapDownloadState(this@OfflineMapAreaViewHolder, item)
                }
            }
        }
    }

    /**
     * Row for an online map; it has no download state, so the row always opens the map on click.
     */
    inner class ConnectedMapViewHolder(view: View) : BaseViewHolder<MapItem.OnlineMap>(view) {
        val adapter get() = this@MapItemAdapter
        private var thumbnailJob: Job? = null
        private var menuItems = mutableListOf<Pair<String, () -> Unit>>()

        override fun bind(item: MapItem.OnlineMap) {
            thumbnailJob?.cancel()
            menuItems.clear()

            itemView.apply {
                map_areas_online_title_textView.text = item.title

                // The current map gets no menu, because its only entry would be make current.
                if (!item.isCurrentMap()) {
                    map_areas_online_overflow_button.visibility = VISIBLE
                    menuItems.addMakeCurrentMenuItem(item)
                } else {
                    map_areas_online_overflow_button.visibility = GONE
                }

                map_areas_online_overflow_button.addPopUpClickListener(menuItems)

                thumbnailJob = parentJob.scope(UI).launch {
                    findViewById<ImageView>(R.id.background_imageView).setImageResource(R.drawable.generic_placeholder)

                    visibility = VISIBLE
                    bindOnlineMapThumbnail(item)
                }
            }
            itemView.setOnClickListener { onAvailableItemSelected(item) }
        }
    }

    /**
     * Each menu entry is a label and the action run when it is picked.
     */
    private fun MutableList<Pair<String, () -> Unit>>.addMakeCurrentMenuItem(item: MapItem) {
        add(Pair(getString(R.string.make_current), { onMakeCurrent(item) }))
    }

    /**
     * Download and update entries are both left out in offline mode, and both call onDownload, so
     * an update is requested as a new download of the area.
     */
    private fun MutableList<Pair<String, () -> Unit>>.addDownloadMenuItem(item: MapItem.OfflineMap) {
        if (!isOfflineMode) {
            add(Pair(getString(R.string.download_area), {
                onDownload(item.offlineMapArea)
            }))
        }
    }

    private fun MutableList<Pair<String, () -> Unit>>.addUpdateMenuItem(item: MapItem.OfflineMap) {
        if (!isOfflineMode) {
            add(Pair(getString(R.string.update_area), {
                onDownload(item.offlineMapArea)
            }))
        }
    }

    /**
     * Remove is offered in both modes.
     */
    private fun MutableList<Pair<String, () -> Unit>>.addRemoveMenuItem(item: MapItem.OfflineMap) {
        add(Pair(getString(R.string.remove_area), { onRemoveDownloadFile(item.offlineMapArea) }))
    }

    /**
     * Same test reSyncData uses to put an offline area in the on-device section.
     */
    internal fun isFileDownloaded(state: DownloadState): Boolean =
        state is DownloadState.DOWNLOADED || state is DownloadState.UPDATE_AVAILABLE

    /**
     * Row keys for the three headers; reSyncData adds them in the order current, on device, for
     * download, whatever the order here.
     */
    enum class SectionTitle { AVAILABLE_ON_DEVICE, AVAILABLE_FOR_DOWNLOAD, CURRENT_ITEM }
}
