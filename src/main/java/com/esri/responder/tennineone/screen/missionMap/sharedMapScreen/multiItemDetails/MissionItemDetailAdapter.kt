/*
 * Shows a mixed list of mission detail items (members, geomessages with and without attachments,
 * tasks, reports and map elements) in a RecyclerView, where every row inflates the same layout.
 * getItemViewType maps each item to a ViewType ordinal, onCreateViewHolder turns that ordinal back
 * into a matching holder subclass, and onBindViewHolder casts the item to the type that holder
 * expects. Each holder's bind first runs the shared base bind, which cancels the row's earlier
 * icon job, hides the icons and wires the click callbacks. It then fills the title and description
 * and launches icon loading on the UI dispatcher under the adapter's parentJob. When the adapter
 * is detached from its RecyclerView, parentJob is cancelled.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.multiItemDetails

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.symbology.Symbol
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.OfflineMapArea
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.dependencyInjection.getContext
import com.esri.responder.tennineone.architecture.dependencyInjection.getString
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.util.formatLocation
import com.esri.responder.tennineone.common.util.loadSymbol
import com.esri.responder.tennineone.common.util.setGeomessageTypeDrawable
import com.esri.responder.tennineone.common.util.toLocation
import com.esri.responder.tennineone.common.util.tryLoadFilePath
import com.esri.responder.tennineone.common.view.imageView.AvatarView
import com.esri.responder.tennineone.common.view.recyclerView.BaseViewHolder
import com.google.android.material.shape.CornerFamily
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.FileNotFoundException
import java.util.Locale

/**
 * Adapter for the multi-item details list. onShowItemDetails runs when a whole row is tapped.
 * onShowChat runs when the chat icon is tapped, which is only reachable on rows whose item has
 * showChatOption set. Both callbacks receive the item bound to that row.
 */
class MissionItemDetailAdapter(
    private val onShowItemDetails: (MultiItemDetailsModel.MissionDetailItem) -> Unit,
    private val onShowChat: (MultiItemDetailsModel.MissionDetailItem) -> Unit
) : RecyclerView.Adapter<MissionItemDetailAdapter.ViewHolder<*>>() {

    /**
     * The adapter's own list. updateData copies elements into it, so later changes to the caller's
     * list do not reach the adapter until updateData is called again.
     */
    private val data = mutableListOf<MultiItemDetailsModel.MissionDetailItem>()
    /**
     * Parent of every icon-loading coroutine started by the holders through parentJob.scope. It is
     * cancelled in onDetachedFromRecyclerView.
     */
    private val parentJob = ParentJob()

    /**
     * Replaces the whole list and redraws every row with notifyDataSetChanged, without diffing. An
     * empty list leaves the RecyclerView with no rows.
     */
    fun updateData(data: List<MultiItemDetailsModel.MissionDetailItem>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * viewType is the ordinal that getItemViewType produced, and ViewType.values()[viewType] turns
     * it back into the enum. Each branch inflates the same layout without attaching it to the
     * parent, so the kinds differ only in which holder, and therefore which bind, is used.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder<*> {
        return when (ViewType.values()[viewType]) {
            ViewType.MEMBER -> LayoutInflater.from(parent.context)
                .inflate(R.layout.mission_details_item_layout, parent, false)
                .let { MemberViewHolder(it) }
            ViewType.GEOMESSAGE -> LayoutInflater.from(parent.context)
                .inflate(R.layout.mission_details_item_layout, parent, false)
                .let { GeomessageViewHolder(it) }
            ViewType.GEOMESSAGE_ATTACHMENTS -> LayoutInflater.from(parent.context)
                .inflate(R.layout.mission_details_item_layout, parent, false)
                .let { GeomessageAttachmentsViewHolder(it) }
            ViewType.TASK -> LayoutInflater.from(parent.context)
                .inflate(R.layout.mission_details_item_layout, parent, false)
                .let { TaskViewHolder(it) }
            ViewType.REPORT -> LayoutInflater.from(parent.context)
                .inflate(R.layout.mission_details_item_layout, parent, false)
                .let { ReportViewHolder(it) }
            ViewType.MAP_ELEMENT -> LayoutInflater.from(parent.context)
                .inflate(R.layout.mission_details_item_layout, parent, false)
                .let { MapElementViewHolder(it) }
        }
    }

    /**
     * The cast in each branch relies on getItemViewType having chosen this holder for the same
     * position. Both geomessage holders take a GeomessageDetailItem, so they differ only in how
     * they draw it. Adding a holder type without a branch here would leave its rows unbound.
     */
    override fun onBindViewHolder(holder: ViewHolder<*>, position: Int) {
        when {
            holder is MemberViewHolder -> holder.bind(data[position] as MultiItemDetailsModel.MissionDetailItem.MemberDetailItem)
            holder is GeomessageViewHolder -> holder.bind(data[position] as MultiItemDetailsModel.MissionDetailItem.GeomessageDetailItem)
            holder is GeomessageAttachmentsViewHolder -> holder.bind(data[position] as MultiItemDetailsModel.MissionDetailItem.GeomessageDetailItem)
            holder is TaskViewHolder -> holder.bind(data[position] as MultiItemDetailsModel.MissionDetailItem.TaskDetailItem)
            holder is ReportViewHolder -> holder.bind(data[position] as MultiItemDetailsModel.MissionDetailItem.ReportDetailItem)
            holder is MapElementViewHolder -> holder.bind(data[position] as MultiItemDetailsModel.MissionDetailItem.MapElementItem)
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Cancelling parentJob here stops pending icon loads whose target views would otherwise
     * outlive the list.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        parentJob.cancel()
    }

    /**
     * Geomessages are split by attachment count. For example, a geomessage with two attachments
     * returns ordinal 2 (GEOMESSAGE_ATTACHMENTS), and one with none returns ordinal 1
     * (GEOMESSAGE). As a result, the attachment lookup and thumbnail code only run for rows that
     * have attachments.
     */
    override fun getItemViewType(position: Int): Int {
        return when (val item = data[position]) {
            is MultiItemDetailsModel.MissionDetailItem.MemberDetailItem -> ViewType.MEMBER.ordinal
            is MultiItemDetailsModel.MissionDetailItem.GeomessageDetailItem -> if (item.geomessage.attachments.isEmpty()) ViewType.GEOMESSAGE.ordinal else ViewType.GEOMESSAGE_ATTACHMENTS.ordinal
            is MultiItemDetailsModel.MissionDetailItem.ReportDetailItem -> ViewType.REPORT.ordinal
            is MultiItemDetailsModel.MissionDetailItem.TaskDetailItem -> ViewType.TASK.ordinal
            is MultiItemDetailsModel.MissionDetailItem.MapElementItem -> ViewType.MAP_ELEMENT.ordinal
        }
    }

    /**
     * The ordinals are the int view types passed between getItemViewType and onCreateViewHolder.
     * Because both directions use this enum, reordering the constants stays consistent. Adding a
     * constant forces a new branch in onCreateViewHolder, because that when is an exhaustive
     * expression over the enum.
     */
    enum class ViewType {
        MEMBER, GEOMESSAGE, GEOMESSAGE_ATTACHMENTS, TASK, REPORT, MAP_ELEMENT
    }

    /**
     * Common row holder. It is inner so that bind can reach parentJob and the two click callbacks.
     * thumbnailJob tracks this row's current icon coroutine, so that when RecyclerView recycles
     * the row, the earlier load is cancelled before a new item is bound and cannot draw a stale
     * icon over it.
     */
    abstract inner class ViewHolder<T>(view: View) : BaseViewHolder<T>(view) {
        protected val title: TextView = view.findViewById(R.id.mission_item_details_title_textView)
        protected val description: TextView = view.findViewById(R.id.mission_item_details_description_textView)
        protected val iconImageUser: AvatarView = view.findViewById(R.id.mission_item_details_avatarView_user)
        protected val iconImageAttachment: ImageView = view.findViewById(R.id.mission_item_details_attachment_icon)
        protected val iconChat: ImageView = view.findViewById(R.id.mission_item_details_chatView)
        protected var thumbnailJob: Job? = null

        /**
         * The order matters. The old job is cancelled and the icons are hidden first, so each
         * subclass only needs to re-show the icons it uses after calling super.bind. The type
         * check is needed because T has no bound. The row click listener is replaced on every
         * bind, so it always refers to the current item.
         */
        override fun bind(item: T) {
            thumbnailJob?.cancel()
            resetIconsVisibility()

            if (item is MultiItemDetailsModel.MissionDetailItem) {
                if (item.showChatOption) {
                    iconChat.visibility = View.VISIBLE
                    iconChat.setOnClickListener {
                        onShowChat(item)
                    }
                }
                itemView.setOnClickListener {
                    onShowItemDetails(item)
                }
            }
        }

        /**
         * A blank description, such as an empty team list or "   ", makes the view GONE so it
         * takes no space. Any other text is shown as given.
         */
        protected fun setDescription(descriptionText: String) {
            if (descriptionText.isNotBlank()) {
                description.visibility = View.VISIBLE
                description.text = descriptionText
            } else {
                description.visibility = View.GONE
            }
        }

        /**
         * INVISIBLE keeps each icon's space in the layout, so the title and description do not
         * shift between rows that show different icons.
         */
        protected fun resetIconsVisibility() {
            iconImageUser.visibility = View.INVISIBLE
            iconImageAttachment.visibility = View.INVISIBLE
            iconChat.visibility = View.INVISIBLE
        }
    }

    inner class MemberViewHolder(view: View) :
        ViewHolder<MultiItemDetailsModel.MissionDetailItem.MemberDetailItem>(view) {

        /**
         * Team titles are sorted by their lowercase form in the default locale and joined with ",
         * ". For example, teams "bravo" and "Alpha" become "Alpha, bravo". A member with no teams
         * gets "" and therefore no description line. The avatar is filled inside a coroutine on
         * the UI dispatcher, tracked by thumbnailJob.
         */
        override fun bind(item: MultiItemDetailsModel.MissionDetailItem.MemberDetailItem) {
            super.bind(item)

            title.text = item.member.fullName
            val teams = item.teams.sortedBy { it.title.toLowerCase(Locale.getDefault()) }.joinToString(", ") { it.title }
            setDescription(teams)

            // FIT_CENTER is set on every member bind. RecyclerView reuses a holder only for its
            // own view type, so member rows always start from this setting.
            iconImageUser.scaleType = ImageView.ScaleType.FIT_CENTER
            iconImageUser.visibility = View.VISIBLE

            thumbnailJob = parentJob.scope(CoroutineDispatchers.UI).launch {
                iconImageUser.setMember(item.member)
            }
        }
    }

    inner class GeomessageViewHolder(view: View) :
        ViewHolder<MultiItemDetailsModel.MissionDetailItem.GeomessageDetailItem>(view) {

        /**
         * Title falls back to the sketch string when chatText is null or blank. Description uses
         * the sender member's full name when known, otherwise the raw sender user name. The type
         * drawable is drawn directly into the main icon, and the attachment icon stays hidden.
         */
        override fun bind(item: MultiItemDetailsModel.MissionDetailItem.GeomessageDetailItem) {
            super.bind(item)
            title.text = item.geomessage.chatText?.takeIf { it.isNotBlank() } ?: getString(R.string.sketch)
            setDescription(item.senderMember?.fullName ?: item.geomessage.senderUserName)

            if (item.geomessage.attachments.isEmpty()) {
                // When geomessageType is null, no drawable is set here, and the icon keeps
                // whatever image the view already had.
                item.geomessage.geomessageType?.let { geomessageType ->
                    iconImageUser.setGeomessageTypeDrawable(geomessageType, item.geomessage.geomessageColor)
                }
                iconImageAttachment.visibility = View.INVISIBLE
                iconImageUser.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Row for geomessages with attachments. The main icon shows an attachment thumbnail, and the
     * smaller attachment icon shows the geomessage type.
     */
    inner class GeomessageAttachmentsViewHolder(view: View) :
        ViewHolder<MultiItemDetailsModel.MissionDetailItem.GeomessageDetailItem>(view) {

        override fun bind(item: MultiItemDetailsModel.MissionDetailItem.GeomessageDetailItem) {
            super.bind(item)
            title.text = item.geomessage.chatText?.takeIf { it.isNotBlank() } ?: getString(R.string.sketch)
            setDescription(item.senderMember?.fullName ?: item.geomessage.senderUserName)

            if (item.geomessage.attachments.isNotEmpty()) {
                // Each attachment is turned into a sourced id scoped to this geomessage, and the
                // ids are collected into a set so that duplicates are queried once. The DAO query
                // runs in bind itself, before the coroutine is launched.
                val geomessageSource = Attachment.Source.Message(item.geomessage.id)
                val attachmentIds = item.geomessage.attachments.map { Attachment.getSourcedId(it, geomessageSource) }.toSet()
                val cachedAttachments: List<Attachment> = KoinInjector.koin().get<ResponderDatabaseMediator>().attachmentDao.getByIds(attachmentIds)

                item.geomessage.geomessageType?.let { geomessageType ->
                    iconImageAttachment.setGeomessageTypeDrawable(geomessageType, item.geomessage.geomessageColor)
                }
                // Rounds the main icon's corners by 4dp converted to pixels for the current
                // density, so 8px at density 2.0. Because holders are reused only within their
                // view type, this shape stays on attachment rows.
                iconImageUser.shapeAppearanceModel = iconImageUser.shapeAppearanceModel.toBuilder()
                    .setAllCorners(CornerFamily.ROUNDED, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, getContext().resources.displayMetrics)).build()
                iconImageAttachment.visibility = View.VISIBLE
                iconImageUser.visibility = View.VISIBLE

                // The outline drawable is set right away, so a recycled row does not keep showing
                // the previous item's image while its thumbnail loads.
                iconImageUser.setImageResource(R.drawable.attachment_default_outline)
                thumbnailJob = parentJob.scope(CoroutineDispatchers.UI).launch {
                    // The dao may return no rows for these ids yet; fileInfo is then null and the
                    // default drawable is shown.
                    val fileInfo: Any? = cachedAttachments.firstOrNull()
                    val view = iconImageUser
                    var defaultImageId: Int? = R.drawable.attachment_default_outline
                    val req = RequestOptions()

                    // fileInfo is typed Any? so one dispatch serves every thumbnail source. Here it
                    // is an Attachment or null, and the outline drawable is the fallback.
                    val path = when (fileInfo) {
                        is Mission -> {
                            defaultImageId = R.drawable.ic_map_thumbnail_default
                            KoinInjector.koin().get<ResponderFileTransferMediator>().missionThumbnailDownloader.tryLoadFilePath(
                                fileInfo)
                        }
                        is OfflineMapArea -> {
                            defaultImageId = R.drawable.ic_map_thumbnail_default
                            KoinInjector.koin().get<ResponderFileTransferMediator>().mapAreaThumbnailDownloader.tryLoadFilePath(
                                fileInfo)
                        }
                        is Task -> {
                            defaultImageId = R.drawable.ic_unknown_task_status
                            KoinInjector.koin().get<ResponderFileTransferMediator>().taskStatusThumbnailDownloader.tryLoadFilePath(
                                ResponderFileTransferMediator.TaskStatusInfo(fileInfo.status, fileInfo.missionId))
                        }
                        is ResponderFileTransferMediator.ReportFormThumbnailInfo -> {
                            defaultImageId = R.drawable.ic_report_form_default
                            KoinInjector.koin().get<ResponderFileTransferMediator>().reportFormThumbnailDownloader.tryLoadFilePath(
                                fileInfo)
                        }
                        is Attachment -> {
                            // A null default makes every fallback below use the outline drawable
                            // through the elvis operator.
                            defaultImageId = null
                            KoinInjector.koin().get<ResponderFileTransferMediator>().attachmentThumbnailDownloader.tryLoadFilePath(fileInfo)
                        }
                        else -> null
                    }
                    // A non-null path is loaded with Glide, which shows the default drawable if
                    // the load fails, and clearOnDetach clears the request when the view detaches.
                    // A null path sets the default drawable directly. A FileNotFoundException
                    // thrown inside this block also falls back to the default.
                    try {
                        path?.let {
                            Glide.with(view.context).load(it)
                                .apply(req.error(defaultImageId ?: R.drawable.attachment_default_outline)).into(view)
                                .clearOnDetach()
                        } ?: view.setImageResource(defaultImageId ?: R.drawable.attachment_default_outline)
                    } catch (e: FileNotFoundException) {
                        view.setImageResource(defaultImageId ?: R.drawable.attachment_default_outline)
                    }
                }
            }
        }
    }

    inner class TaskViewHolder(view: View) :
        ViewHolder<MultiItemDetailsModel.MissionDetailItem.TaskDetailItem>(view) {

        /**
         * The title is empty when the task has none. Because fileInfo is the task itself, the
         * dispatch below always takes the Task branch.
         */
        override fun bind(item: MultiItemDetailsModel.MissionDetailItem.TaskDetailItem) {
            super.bind(item)

            title.text = item.task.title ?: ""
            setDescription(item.task.description)

            thumbnailJob = parentJob.scope(CoroutineDispatchers.UI).launch {
                // Typing the task as Any lets it go through the same when dispatch that the other
                // holders use.
                val fileInfo: Any = item.task
                val view = iconImageUser
                var defaultImageId: Int? = R.drawable.icon_file_image
                val req = RequestOptions()

                val path = when (fileInfo) {
                    is Mission -> {
                        defaultImageId = R.drawable.ic_map_thumbnail_default
                        KoinInjector.koin().get<ResponderFileTransferMediator>().missionThumbnailDownloader.tryLoadFilePath(
                            fileInfo)
                    }
                    is OfflineMapArea -> {
                        defaultImageId = R.drawable.ic_map_thumbnail_default
                        KoinInjector.koin().get<ResponderFileTransferMediator>().mapAreaThumbnailDownloader.tryLoadFilePath(
                            fileInfo)
                    }
                    is Task -> {
                        // The thumbnail is looked up from the task's status and mission id. If no
                        // path comes back, ic_unknown_task_status is shown instead of
                        // icon_file_image.
                        defaultImageId = R.drawable.ic_unknown_task_status
                        KoinInjector.koin().get<ResponderFileTransferMediator>().taskStatusThumbnailDownloader.tryLoadFilePath(
                            ResponderFileTransferMediator.TaskStatusInfo(fileInfo.status, fileInfo.missionId))
                    }
                    is ResponderFileTransferMediator.ReportFormThumbnailInfo -> {
                        defaultImageId = R.drawable.ic_report_form_default
                        KoinInjector.koin().get<ResponderFileTransferMediator>().reportFormThumbnailDownloader.tryLoadFilePath(
                            fileInfo)
                    }
                    is Attachment -> {
                        defaultImageId = null
                        KoinInjector.koin().get<ResponderFileTransferMediator>().attachmentThumbnailDownloader.tryLoadFilePath(fileInfo)
                    }
                    else -> null
                }
                // The same fallback rules apply as in the attachment row, but the last-resort
                // drawable is icon_file_image.
                try {
                    path?.let {
                        Glide.with(view.context).load(it)
                            .apply(req.error(defaultImageId ?: R.drawable.icon_file_image)).into(view)
                            .clearOnDetach()
                    } ?: view.setImageResource(defaultImageId ?: R.drawable.icon_file_image)
                } catch (e: FileNotFoundException) {
                    view.setImageResource(defaultImageId ?: R.drawable.icon_file_image)
                }
            }

            // The icon is made visible during bind itself, so it shows the view's current image
            // until the coroutine sets a new one.
            iconImageUser.visibility = View.VISIBLE
        }
    }

    inner class ReportViewHolder(view: View) :
        ViewHolder<MultiItemDetailsModel.MissionDetailItem.ReportDetailItem>(view) {

        /**
         * Title comes from the report form. Description uses the creator member's full name, or
         * falls back to the report's creator user name.
         */
        override fun bind(item: MultiItemDetailsModel.MissionDetailItem.ReportDetailItem) {
            super.bind(item)

            title.text = item.reportForm.title
            setDescription(item.creatorMember?.fullName ?: item.report.creatorUsername)

            iconImageUser.visibility = View.VISIBLE

            thumbnailJob = parentJob.scope(CoroutineDispatchers.UI).launch {
                // The form builds the thumbnail info from the report. The when below picks a
                // downloader by that value's runtime type. If no branch matches, path is null and
                // icon_file_image is shown.
                val fileInfo: Any = item.reportForm.thumbnailInfo(item.report)
                val view = iconImageUser
                var defaultImageId: Int? = R.drawable.icon_file_image
                val req = RequestOptions()

                val path = when (fileInfo) {
                    is Mission -> {
                        defaultImageId = R.drawable.ic_map_thumbnail_default
                        KoinInjector.koin().get<ResponderFileTransferMediator>().missionThumbnailDownloader.tryLoadFilePath(
                            fileInfo)
                    }
                    is OfflineMapArea -> {
                        defaultImageId = R.drawable.ic_map_thumbnail_default
                        KoinInjector.koin().get<ResponderFileTransferMediator>().mapAreaThumbnailDownloader.tryLoadFilePath(
                            fileInfo)
                    }
                    is Task -> {
                        defaultImageId = R.drawable.ic_unknown_task_status
                        KoinInjector.koin().get<ResponderFileTransferMediator>().taskStatusThumbnailDownloader.tryLoadFilePath(
                            ResponderFileTransferMediator.TaskStatusInfo(fileInfo.status, fileInfo.missionId))
                    }
                    is ResponderFileTransferMediator.ReportFormThumbnailInfo -> {
                        defaultImageId = R.drawable.ic_report_form_default
                        KoinInjector.koin().get<ResponderFileTransferMediator>().reportFormThumbnailDownloader.tryLoadFilePath(
                            fileInfo)
                    }
                    is Attachment -> {
                        defaultImageId = null
                        KoinInjector.koin().get<ResponderFileTransferMediator>().attachmentThumbnailDownloader.tryLoadFilePath(fileInfo)
                    }
                    else -> null
                }
                // The fallback is the default chosen by the matching branch, or icon_file_image if
                // no branch matched or the branch set the default to null.
                try {
                    path?.let {
                        Glide.with(view.context).load(it)
                            .apply(req.error(defaultImageId ?: R.drawable.icon_file_image)).into(view)
                            .clearOnDetach()
                    } ?: view.setImageResource(defaultImageId ?: R.drawable.icon_file_image)
                } catch (e: FileNotFoundException) {
                    view.setImageResource(defaultImageId ?: R.drawable.icon_file_image)
                }
            }
        }
    }

    inner class MapElementViewHolder(view: View) :
        ViewHolder<MultiItemDetailsModel.MissionDetailItem.MapElementItem>(view) {

        /**
         * When the map element has a blank description, the description shows the formatted
         * location of the geometry parsed from geometryJson.
         */
        override fun bind(item: MultiItemDetailsModel.MissionDetailItem.MapElementItem) {
            super.bind(item)

            title.text = item.mapElement.title
            setDescription(
                if (item.mapElement.description.isNotBlank()) item.mapElement.description
                else formatLocation(Geometry.fromJson(item.mapElement.geometryJson).toLocation(null)))

            // With symbol JSON, the symbol is parsed and drawn into the icon inside a tracked
            // coroutine. Without it, no job is started and an error outline drawable is shown.
            item.mapElement.symbolJson?.let { symbolJson ->
                thumbnailJob = parentJob.scope(CoroutineDispatchers.UI).launch {
                    val symbol = Symbol.fromJson(symbolJson)
                    iconImageUser.loadSymbol(symbol, false)
                }
            } ?: iconImageUser.setImageResource(R.drawable.eaf_error_outline_black_24dp)

            // The icon is shown in both cases: either the loaded symbol or the error drawable.
            iconImageUser.visibility = View.VISIBLE
        }
    }
}
