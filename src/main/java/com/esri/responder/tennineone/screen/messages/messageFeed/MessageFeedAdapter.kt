package com.esri.responder.tennineone.screen.messages.messageFeed

import android.graphics.drawable.LayerDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.dependencyInjection.getString
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.coroutine.createFixedRateTimer
import com.esri.responder.tennineone.common.util.elapsedTimeString
import com.esri.responder.tennineone.common.util.getGeomessageTypeDrawable
import com.esri.responder.tennineone.common.util.toChatParticipantsInfo
import com.esri.responder.tennineone.common.view.recyclerView.BaseViewHolder
import java.time.Instant
import kotlinx.android.synthetic.main.mission_feed_item_layout.view.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * Shows the message threads of the feed, newest first.
 */
class MessageFeedAdapter(val onMessageSelected: (Message) -> Unit) : RecyclerView.Adapter<BaseViewHolder<*>>() {

    /**
     * A list where all data is stored.
     */
    private val data = mutableListOf<Any>()
    private lateinit var attachmentList: List<Attachment>
    private lateinit var memberList: List<Member>
    private lateinit var selfUser: Member
    private lateinit var teamList: List<Team>

    val parentJob = ParentJob()

    val timerFlow: Flow<Unit> = createFixedRateTimer(
        parentJob.scope(CoroutineDispatchers.COMPUTATION),
        15000
    )

    /**
     * Setting data for the RecyclerView
     */
    fun updateData(
        selfUser: Member,
        memberList: List<Member>,
        teamList: List<Team>,
        messages: List<Message>,
        attachments: List<Attachment>
    ) {
        this.selfUser = selfUser
        this.memberList = memberList
        this.teamList = teamList
        this.attachmentList = attachments

        data.clear()

        // Do not sort in-place, since it returns Unit. Make a new list.
        val sortedList = messages.toMutableList().apply {
            if (size > 1) {
                sortByDescending { it.timeStamp }
            }
        }

        sortedList.forEach {
            data += it
        }

        notifyDataSetChanged()
    }

    // Creates new views where are needed for the RecyclerView
    // Used by the Android engine
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : BaseViewHolder<*> =
        when (ViewType.values()[viewType]) {
            ViewType.MISSION_ITEM -> MessageItemViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.mission_feed_item_layout,
                    parent,
                    false
                )
            )
        }

    // Binds the item at the given position to its view holder.
    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        when (holder) {
            is MessageItemViewHolder -> holder.bind(data[position] as Message)
        }
    }

    // It uses the data source size to set the RecyclerView size.
    // Used by the Android engine.
    override fun getItemCount() = data.count()

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        parentJob.cancel()
    }

    override fun getItemViewType(position: Int) : Int =
        when (data[position]) {
            is Message -> ViewType.MISSION_ITEM
            else -> throw IllegalArgumentException("Invalid type of data ${data[position]::class.java}")
        }.ordinal

    // Holds the view of one message thread in the feed.
    inner class MessageItemViewHolder(view: View) : BaseViewHolder<Message>(view) {
        private var timerJob: Job? = null
        private var thumbnailJob: Job? = null

        // Here each mission component is linked one by one.
        override fun bind(item: Message) {
            thumbnailJob?.cancel()
            timerJob?.cancel()

            itemView.setOnClickListener {
                onMessageSelected(item)
            }

            val sender = if (item.senderUserName != selfUser.userName) {
                // Sent by someone other than me
                memberList.firstOrNull { it.userName == item.senderUserName }
            } else {
                // Sent by me
                selfUser
            }

            val messageTeamInfo = item.messageTeamInfo

            val messageTeamIds = messageTeamInfo.map { it.id } // Needed for searching teams

            val messageTeamTitles = messageTeamInfo.map { it.title } // Not sure, if the DB values have been updated at the time of binding

            /**
             * Chat participants other than the self user.
             * Team ids are part of this list.
             */
            val chatParticipants = item.chatConversationKey!!.toChatParticipantsInfo() - selfUser.userName

            /**
             * Get members
             *
             * This list will be alpha sorted
             */
            val sendersMembers = chatParticipants.mapNotNull { participant ->
                memberList.firstOrNull { it.userName == participant }
            }

            /**
             * Get members that are not in the member db
             *
             * This list will be alpha sorted
             */
            val sendersNonMembers = (chatParticipants - messageTeamIds).filter { participant ->
                memberList.none { it.userName == participant }
            }

            /**
             * Find the team entities for the team info in the message. Do not assume the db has
             * been updated at the time of binding to use teams from messageTeamInfo field.
             *
             * This list will need to be alpha sorted
             */
            val sendersTeams = teamList.filter { messageTeamIds.contains(it.id) }

            /**
             * Get team ids that are not in the team db (i.e. the teams that haven't synced to db)
             *
             * This list will need to be alpha sorted
             */
            val nonTeams = messageTeamInfo.filter { info -> sendersTeams.none { it.id == info.id } }

            val orderedNames = (messageTeamTitles.sorted())
                .plus(sendersMembers.map { it.fullName.trim() }.sorted())
                .plus(sendersNonMembers.sorted())

            itemView.mission_feed_content_title.text = orderedNames.joinToString(", ", limit = 3)

            thumbnailJob = parentJob.scope(CoroutineDispatchers.UI).launch {
                // Get thumbnails

                val sortedMembers = sendersMembers.toMutableList()
                if (sortedMembers.size > 1) {
                    sortedMembers.sortBy { it.fullName }
                }

                itemView.mission_feed_item_avatarView.setParticipants(
                    sortedMembers,
                    sendersTeams,
                    sendersNonMembers,
                    nonTeams
                )
            }

            // Subscribe to a timer flow to update the time code periodically
            timerJob = parentJob.scope(CoroutineDispatchers.UI).launch {
                timerFlow.collect {
                    itemView.mission_feed_item_time_textView
                        .text = Instant.now()
                        .elapsedTimeString(itemView.context, item.timeStamp)
                }
            }

            itemView.mission_feed_item_time_textView
                .text = Instant.now()
                .elapsedTimeString(itemView.context, item.timeStamp)

            if (item.isUnread) {
                itemView.mission_feed_item_change_indicator
                    .visibility = View.VISIBLE
            } else {
                itemView.mission_feed_item_change_indicator
                    .visibility = View.INVISIBLE
            }

            if (item.messageType == Message.MessageType.GEOMESSAGE) {
                val geomessageTypeColorDrawable = itemView.context.getGeomessageTypeDrawable(
                    item.geomessageType ?: Message.GeomessageType.UNKNOWN,
                    item.geomessageColor
                )!!

                val contentDetailsText =
                    if (item.chatText.isNullOrBlank())
                        "${sender?.firstName}: ${getString(R.string.sent_a_sketch)}"
                    else
                        "${sender?.firstName}: ${item.chatText}"

                itemView.mission_feed_item_content_details.text = contentDetailsText

                if (item.attachments.isNotEmpty()) {
                    val margin = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        8F,
                        itemView.context.resources.displayMetrics
                    ).toInt()

                    val cameraDrawable = AppCompatResources.getDrawable(itemView.context, R.drawable.ic_attachment_image)!!

                    val twoIconDrawable = LayerDrawable(
                        arrayOf(geomessageTypeColorDrawable, cameraDrawable)
                    )

                    twoIconDrawable.setLayerInsetEnd(0, cameraDrawable.intrinsicWidth + margin)
                    twoIconDrawable.setLayerInsetStart(1, geomessageTypeColorDrawable.intrinsicWidth + margin)

                    // Center both icons vertically
                    twoIconDrawable.setLayerGravity(0, Gravity.CENTER_VERTICAL)
                    twoIconDrawable.setLayerGravity(1, Gravity.CENTER_VERTICAL)

                    itemView.mission_feed_item_content_details.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        null, null, twoIconDrawable, null)

                } else {
                    itemView.mission_feed_item_content_details.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        null, null, geomessageTypeColorDrawable, null)
                }

            } else { // MESSAGE Type
                val contentDetailsText =
                    if (!item.chatText.isNullOrBlank())  // Sender sent a text message
                        "${sender?.firstName}: ${item.chatText}"
                    else if (item.attachments.isNotEmpty() && item.attachments.size == 1) { // Sender sent a photo message
                        "${sender?.firstName}: ${getString(R.string.sent_one_photo)}"
                    } else if (item.attachments.isNotEmpty() && item.attachments.size > 1) {
                        "${sender?.firstName}: ${getString(R.string.sent_number_of_photos, item.attachments.size)}" // "X sent N photos"
                    } else {
                        "${sender?.firstName}: ${getString(R.string.sent_a_message)}" // "X sent a message"
                    }

                itemView.mission_feed_item_content_details.text = contentDetailsText

                // Check if the message contained an attachment.
                if (item.attachments.isNotEmpty()) {
                    itemView.mission_feed_item_content_details.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        null,
                        null,
                        AppCompatResources.getDrawable(itemView.context, R.drawable.ic_attachment_image),
                        null
                    )
                } else {
                    itemView.mission_feed_item_content_details.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        null, null, null, null)
                }
            }
        }
    }

    enum class ViewType {
        MISSION_ITEM
    }
}
