/*
 * Shows a chat conversation's messages in a RecyclerView. Each message gets a sender or receiver
 * row, depending on whether its sender user name equals the view state's own user. updateState
 * keeps a timestamp-sorted copy of the messages. The first state replaces everything; later states
 * are compared by message id and reported as single removals, insertions and changes. Both row
 * types fill text, timestamp, sketch preview and attachment thumbnails through shared base-class
 * helpers. Receiver rows also load the sender's avatar in a coroutine whose parent job is
 * cancelled when the adapter is detached, and sender rows show a tappable error view for messages
 * not fully stored on the server.
 */
package com.esri.responder.tennineone.screen.messages.chatConversation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.dependencyInjection.getContext
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.util.DateFormatType
import com.esri.responder.tennineone.common.util.geomessageSketchJsonColor
import com.esri.responder.tennineone.common.util.geomessageSketchJsonGeomessageType
import com.esri.responder.tennineone.common.util.formatDate
import com.esri.responder.tennineone.common.util.getGeomessageTypeDrawableRecolored
import com.esri.responder.tennineone.common.util.setDebounceListener
import com.esri.responder.tennineone.common.util.visibilityToggle
import com.esri.responder.tennineone.common.view.imageView.AvatarView
import com.esri.responder.tennineone.common.view.recyclerView.AttachmentAdapter
import com.esri.responder.tennineone.common.view.recyclerView.BaseViewHolder
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * onErrorClicked gets the message whose error view was tapped in a sender row, and
 * onViewSketchClicked gets the message whose sketch preview was tapped in either row type.
 */
class ChatMessageAdapter(
    private val onErrorClicked: (Message) -> Unit,
    private val onViewSketchClicked: (Message) -> Unit
) : RecyclerView.Adapter<ChatMessageAdapter.ChatItemViewHolder>() {

    /**
     * The ordinals are the RecyclerView view type ints: getItemViewType returns an ordinal and
     * onCreateViewHolder indexes values() with it.
     */
    enum class ViewType {
        RECEIVER,
        SENDER
    }

    /**
     * Null until the first updateState. It picks the full-reset or the per-item path there, and it
     * supplies selfUser and the team members used while binding.
     */
    private var viewState: ChatConversationModel.ViewState? = null

    /**
     * Adapter positions index this list, which is kept sorted by timeStamp.
     */
    private val data = mutableListOf<Message>()

    /**
     * Full reset used for the first state. sortedBy is stable, so messages with equal timestamps
     * keep their incoming order, and notifyDataSetChanged redraws every row.
     */
    private fun setState(state: ChatConversationModel.ViewState) {
        viewState = state
        val sorted = state.chatItems.toMutableList().sortedBy { it.timeStamp }
        data.clear()
        data.addAll(sorted)
        notifyDataSetChanged()
    }

    /**
     * Example: data [A, B, C] and a new state [B, C2, D], where C2 has C's id but differs. A is
     * removed at index 0, D is appended, sorted in and reported at its index, and C is swapped for
     * C2 and reported as changed.
     */
    fun updateState(viewState: ChatConversationModel.ViewState) {
        if (this.viewState != null) {
            val chatItems = viewState.chatItems.toMutableList().sortedBy { it.timeStamp }
            val chatItemIds = chatItems.map { it.id }
            // Ids are captured before removals, so only ids absent from the old list count as
            // additions.
            val chatIds = data.map { it.id }

            val removalItems = data.filter { !chatItemIds.contains(it.id) }
            // Each removed item is reported at its index in the list as it is at that step, so
            // items that are not adjacent are each reported where they were.
            for (item in removalItems) {
                // Each item is looked up again because every earlier removal shifts the later
                // indices down by one.
                val removalIndex = data.indexOf(item)
                data.removeAt(removalIndex)
                notifyItemRemoved(removalIndex)
            }

            val additionItems = chatItems.filter { !chatIds.contains(it.id) }
            for (item in additionItems) {
                data.add(item)
                // The list is re-sorted after each append, so the reported index is the item's
                // place among the rows already notified. A stable sort keeps a new message after
                // existing ones with the same timestamp.
                if (data.size > 1) {
                    data.sortBy { it.timeStamp }
                }
                val insertionIndex = data.indexOf(item)
                notifyItemInserted(insertionIndex)
            }

            // Pairs of (current item, new item) for messages that changed, e.g. their attachments
            // or whether they are stored on the server
            val changedItems = chatItems.mapNotNull { newItem ->
                data.firstOrNull { newItem.id == it.id && newItem != it }?.let { oldItem -> oldItem to newItem }
            }
            // Each old item is swapped for its new version. The list is re-sorted, and the new
            // item's index is then reported as changed.
            for ((oldItem, newItem) in changedItems.toMap()) {
                data.remove(oldItem)
                data.add(newItem)
                if (data.size > 1) {
                    data.sortBy { it.timeStamp }
                }
                val index = data.indexOf(newItem)
                notifyItemChanged(index)
            }

            // Stored only after the diff, so rows bound from now on read the new selfUser and
            // member list.
            this.viewState = viewState
        } else {
            setState(viewState)
        }
    }

    /**
     * Owns the avatar-loading coroutines launched by receiver rows and is cancelled in
     * onDetachedFromRecyclerView.
     */
    private val parentJob = ParentJob()

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): ChatItemViewHolder {
        // An int outside the ordinal range would throw here. getItemViewType only returns
        // ordinals.
        val viewMode = ViewType.values()[viewType]
        return when (viewMode) {
            ViewType.RECEIVER -> {
                val layout = R.layout.chat_conversation_receiver_item_layout
                val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
                ChatReceiverItemViewHolder(view)
            }
            ViewType.SENDER -> {
                val layout = R.layout.chat_conversation_sender_item_layout
                val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
                ChatSenderItemViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: ChatItemViewHolder, position: Int) {
        val item = data[position]
        holder.bind(item)
    }

    override fun getItemCount(): Int {
        return data.count()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        parentJob.cancel()
    }

    override fun getItemViewType(position: Int): Int {
        val item = data[position]
        val currentUser = viewState?.selfUser
        // With no state or no selfUser, the sender name is compared against null.
        return if (item.senderUserName == currentUser?.userName) ViewType.SENDER.ordinal else ViewType.RECEIVER.ordinal
    }

    // Number of attachment columns that fit in a message bubble, computed in dp from the screen width
    private val spanCount: Int = run {
        val displayMetrics = getContext().resources.displayMetrics
        val dpWidth = displayMetrics.widthPixels / displayMetrics.density
        // Example: a 412 dp wide screen gives (412 - 32) * 0.85 = 323 dp. Then (323 - 72) / 72 =
        // 3.48, which truncates to 3 columns.
        val messagesMaxWidth = (dpWidth - 32) * 0.85
        ((messagesMaxWidth - 48 - 24) / 72).toInt()
    }

    /**
     * Subclasses supply the four views and call the helpers below from bind, so a recycled row
     * always has all four parts reset for its new message.
     */
    abstract inner class ChatItemViewHolder(view: View) : BaseViewHolder<Message>(view) {
        abstract val messageTextView: TextView
        abstract val timestampTextView: TextView
        abstract val sketchTextView: TextView
        abstract val attachmentRecyclerView: RecyclerView

        /**
         * The avatar job of the last bind. It is cancelled at the start of each bind so a recycled
         * row is not later given the previous sender's avatar. Only receiver rows assign it.
         */
        protected var thumbnailJob: Job? = null
        /**
         * Each holder has one attachment adapter, created on the first message with attachments
         * and reused for every later bind.
         */
        protected val attachmentAdapter by lazy {
            AttachmentAdapter(
                AttachmentAdapter.ViewMode.THUMBNAIL,
                KoinInjector.koin().get<ResponderFileTransferMediator>().attachmentFileDownloader
            )
        }

        /**
         * The text view is hidden when the text is null, empty or only whitespace.
         */
        protected fun setMessageText(item: Message) {
            if (item.chatText.isNullOrBlank()) {
                messageTextView.visibilityToggle(false)
            } else {
                messageTextView.visibilityToggle(true)
                messageTextView.text = item.chatText
            }
        }

        protected fun setTimeStamp(item: Message) {
            timestampTextView.text = formatDate(item.timeStamp, DateFormatType.CHAT_THREAD_ITEM)
        }

        /**
         * The icon is recolored from the type and color read out of the sketch JSON. The click
         * listener is replaced on each bind so it captures the current message.
         */
        protected fun setSketch(item: Message) {
            if (item.geomessageSketchJson == null) {
                sketchTextView.visibilityToggle(false)
            } else {
                sketchTextView.visibilityToggle(true)
                val context = sketchTextView.context
                val drawable = getGeomessageTypeDrawableRecolored(
                    context, geomessageSketchJsonGeomessageType(item.geomessageSketchJson), geomessageSketchJsonColor(
                        item.geomessageSketchJson
                    ).toColorInt()
                )
                sketchTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null)
                sketchTextView.setDebounceListener {
                    onViewSketchClicked(item)
                }
            }
        }

        /**
         * Attachment file locations are turned into ids scoped to this message and looked up in
         * the attachment table. Locations with no row are passed on as a count: for example, 4
         * locations with 3 rows found give 1.
         */
        protected fun setAttachments(item: Message) {
            if (item.attachments.isNullOrEmpty()) {
                attachmentRecyclerView.visibilityToggle(false)
            } else {
                attachmentRecyclerView.visibilityToggle(true)
                val attachmentDao = KoinInjector.koin().get<ResponderDatabaseMediator>().attachmentDao
                val source = Attachment.Source.Message(item.id)
                val itemIds = item.attachments
                    .map { attachmentFileLocation -> Attachment.getSourcedId(attachmentFileLocation, source) }
                val attachmentRowsForMessage = attachmentDao.getByIds(itemIds.toSet()).toSet()
                val attachmentRowCount = item.attachments.count() - attachmentRowsForMessage.count()
                when (val recyclerViewLayoutManager = attachmentRecyclerView.layoutManager) {
                    is GridLayoutManager -> {
                        // The grid uses as many columns as there are attachments, capped at
                        // spanCount. With spanCount 3, 2 attachments give 2 columns and 5 give 3.
                        // Other layout managers are left alone.
                        recyclerViewLayoutManager.spanCount = if (item.attachments.count() > spanCount) spanCount else item.attachments.count()
                    }
                }
                attachmentRecyclerView.adapter = attachmentAdapter
                attachmentAdapter.updateState(attachmentRowsForMessage, attachmentRowCount)
            }
        }
    }

    inner class ChatReceiverItemViewHolder(view: View) : ChatItemViewHolder(view) {
        override val messageTextView: TextView = view.findViewById(R.id.chat_item_receiver_message_textView)
        override val timestampTextView: TextView = view.findViewById(R.id.chat_item_receiver_message_timestamp)
        override val sketchTextView: TextView = view.findViewById(R.id.chat_item_receiver_sketch_preview)
        override val attachmentRecyclerView: RecyclerView = view.findViewById(R.id.chat_item_receiver_attachments_recyclerView)

        override fun bind(item: Message) {
            thumbnailJob?.cancel()

            itemView.apply {
                // viewState is non-null here because data is only filled by updateState, which
                // also stores a state. When no member matches, the raw sender user name is shown.
                val member = viewState!!.allTeamsAndMembers.memberStates.firstOrNull { it.member.userName == item.senderUserName }?.member
                findViewById<TextView>(R.id.chat_item_receiver_name).text = member?.fullName ?: item.senderUserName
                // The avatar is set on the UI dispatcher under parentJob, and the job is kept so
                // the next bind of this row can cancel it.
                thumbnailJob = parentJob.scope(CoroutineDispatchers.UI).launch {
                    member?.let {
                        (findViewById<AvatarView>(R.id.chat_item_receiver_user_avatarView)).setMember(it)
                    }
                }
            }

            setMessageText(item)
            setTimeStamp(item)
            setSketch(item)
            setAttachments(item)
        }
    }

    inner class ChatSenderItemViewHolder(view: View) : ChatItemViewHolder(view) {

        override val messageTextView: TextView = view.findViewById(R.id.chat_item_sender_message_textView)
        override val timestampTextView: TextView = view.findViewById(R.id.chat_item_sender_message_timestamp)
        override val sketchTextView: TextView = view.findViewById(R.id.chat_item_sender_sketch_preview)
        override val attachmentRecyclerView: RecyclerView = view.findViewById(R.id.chat_item_sender_attachments_recyclerView)

        override fun bind(item: Message) {
            thumbnailJob?.cancel()

            itemView.apply {

                // The timestamp shows only when both the message and its attachments are stored on
                // the server; otherwise the error view takes its place.
                when {
                    item.isMessageStoredOnServer && item.isAttachmentStoredOnServer -> {
                        findViewById<TextView>(R.id.chat_item_sender_error).visibility = View.GONE
                        findViewById<TextView>(R.id.chat_item_sender_message_timestamp).visibility = View.VISIBLE
                    }
                    else -> {
                        findViewById<TextView>(R.id.chat_item_sender_message_timestamp).visibility = View.GONE
                        findViewById<TextView>(R.id.chat_item_sender_error).visibility = View.VISIBLE
                    }
                }

                // A tap disables the error view. A row bound again, e.g. recycled for another
                // message, can be retried again.
                findViewById<TextView>(R.id.chat_item_sender_error).isEnabled = true
                // The listener captures this bind's message, so a retry always refers to the
                // message the row currently shows.
                findViewById<TextView>(R.id.chat_item_sender_error).setOnClickListener { view ->
                    view.isEnabled = false
                    onErrorClicked(item)
                }
            }

            // setTimeStamp sets the text even when the error view has hidden the timestamp, so it
            // is correct once the row is bound as stored.
            setMessageText(item)
            setTimeStamp(item)
            setSketch(item)
            setAttachments(item)

        }
    }
}
