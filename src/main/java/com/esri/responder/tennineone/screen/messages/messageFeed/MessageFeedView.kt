/*
 * Fragment that shows a mission's chat message feed above the shared map screen and turns user
 * taps into MessageFeedIntent actions. Its model and intent come from Koin under the
 * MISSION_MESSAGES qualifier, and the model receives the mission id taken from the screen
 * arguments. onViewCreated sets up the shared action button, the list adapter, the dividers and
 * the mark-all button. render then rebuilds the toolbar, switches between the list and the empty
 * layout, and opens the chat conversation screen when the state carries a request.
 * setSharedMapViews must run before onViewCreated, or the button and panel setup is skipped.
 */
package com.esri.responder.tennineone.screen.messages.messageFeed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViews
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViewsCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.common.system.SystemUtils
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import com.esri.responder.tennineone.common.util.putScreenArgs
import com.esri.responder.tennineone.common.util.visibilityToggle
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

class MessageFeedView : MviFragment<MessageFeedModel.ViewState, MessageFeedIntent.Action>(), SharedMapViewsCoordinator.SharedMapScreen {

    /**
     * Stays null until setSharedMapViews runs; onViewCreated then touches the shared buttons and
     * panel only if it is set.
     */
    private var sharedMapViews: SharedMapViews? = null
    /**
     * Reassigned on every render; reading it before the first render throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var toolbarState: NavigationHostActivity.ToolbarState

    override fun setSharedMapViews(sharedMapViews: SharedMapViews) {
        this.sharedMapViews = sharedMapViews
    }


    /**
     * Model and intent share one qualifier; only the model is built with parameters, here the
     * mission id read from the fragment arguments.
     */
    override fun createMviComponent(): MviComponent<MessageFeedModel.ViewState, MessageFeedIntent.Action> =
        MviComponent(
            model = getKoin().get(qualifier = named(Screen.MISSION_MESSAGES.name)) {
                parametersOf(arguments?.getRequiredScreenArgs(Screen.Args.MISSION_ID))
            },
            intent = getKoin().get(qualifier = named(Screen.MISSION_MESSAGES.name)),
        )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.message_feed_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //set up the bottom sheet
        sharedMapViews?.let {
            it.sharedFABs.resetDefaultState()
            it.sharedFABs.setActionButtonListener {
                this.performAction(MessageFeedIntent.Action.CreateNewChatConversation)
            }
            it.sharedFABs.actionButtonShow()
            // 6 is the half-expanded bottom sheet state
            it.sharedPanel.bottomSheetState = SharedMapViews.SharedPanel.BottomSheetState(6)
        }

        // The adapter is installed only here, and render casts it back to MessageFeedAdapter, so
        // render relies on this having run first.
        requireView().findViewById<RecyclerView>(R.id.message_feed_recyclerView).let { recyclerView ->
            recyclerView.adapter = MessageFeedAdapter(
                onMessageSelected = { message -> performAction(MessageFeedIntent.Action.ViewMessage(message)) }
            )
        }

        // Each call adds another decoration, so running this twice on the same list would draw
        // doubled dividers.
        requireView().findViewById<RecyclerView>(R.id.message_feed_recyclerView).let { recyclerView ->
            recyclerView.addItemDecoration(
                DividerItemDecoration(
                    layoutInflater.context,
                    DividerItemDecoration.VERTICAL
                )
            )
        }

        requireView().findViewById<TextView>(R.id.message_feed_header_mark_all_button).let { button ->
            button.setOnClickListener { performAction(MessageFeedIntent.Action.MarkAllAsRead) }
        }

    }

    override fun render(viewState: MessageFeedModel.ViewState) {
        toolbarState =
            NavigationHostActivity.ToolbarState(
                title = viewState.missionTitle,
                subTitle = getString(R.string.chat),
                isVisible = true,
                showBackButton = true
            )

        // With no messages the adapter is not updated, so it keeps whatever data it last received
        // while hidden behind the empty layout.
        if (viewState.messages.isNotEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.message_feed_no_items_layout).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.message_feed_recyclerView).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.message_feed_recyclerView).let { recyclerView ->
                (recyclerView.adapter as MessageFeedAdapter).updateData(viewState.selfUser, viewState.memberList, viewState.teamList, viewState.messages, viewState.attachments)
            }
        } else {
            requireView().findViewById<RecyclerView>(R.id.message_feed_recyclerView).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.message_feed_no_items_layout).visibility = View.VISIBLE
        }
        requireView().findViewById<TextView>(R.id.message_feed_header_mark_all_button).let { button ->
            button.visibilityToggle(viewState.showMarkAllAsRead)
        }

        // Builds the conversation's other participants from the selected message before
        // navigating.
        viewState.showMessageDetails.getValue({ message ->

            val contactList = message.messageUserNames.toMutableList() //username list

            // The `!!` throws if the message has no conversation key. The sender is added only
            // when the key text contains the sender's username. For example, users [alice, carol],
            // sender bob in the key and self alice give [carol, bob].
            if (message.chatConversationKey!!.contains(message.senderUserName)) {
                contactList.add(message.senderUserName)
            }
            // remove drops only the first matching entry, so a duplicated self name would stay
            // once.
            contactList.remove(viewState.selfUser.userName)

            MainCoordinator.showDestination(
                Screen.CHAT_CONVERSATION,
                Bundle().apply {
                    putScreenArgs(Screen.Args.MISSION_ID, message.missionId)
                    putScreenArgs(Screen.Args.CONVERSATION_KEY, message.chatConversationKey)
                    // Both lists travel as Gson JSON strings inside the bundle, so the receiving
                    // screen must decode the same shapes.
                    putScreenArgs(Screen.Args.MEMBER_USERNAMES, SystemUtils.gson.toJson(contactList))
                    putScreenArgs(Screen.Args.TEAM_INFO_SET, SystemUtils.gson.toJson(message.messageTeamInfo))
                }
            )

        })

        // A new chat is opened with only the mission id; no conversation key or member list is
        // passed.
        viewState.showCreateChatMessage.getValue({ missionId: String ->

            MainCoordinator.showDestination(
                Screen.CHAT_CONVERSATION,
                Bundle().apply {
                    putScreenArgs(Screen.Args.MISSION_ID, missionId)
                }
            )
        })
    }

    /**
     * The chats flag takes precedence when both flags are true; with neither set, both icons show
     * their off images.
     */
    private fun setFilterIcon(view: View, showOnlyChats: Boolean, showOnlyGeoMessages: Boolean) {
        when {
            showOnlyChats -> {
                view.findViewById<ImageView>(R.id.chatmessage_filter_icon)
                    .setImageResource(R.drawable.ic_speechbubbles_on)
                view.findViewById<ImageView>(R.id.geomessage_filter_icon)
                    .setImageResource(R.drawable.ic_draw_off)
            }
            showOnlyGeoMessages -> {
                view.findViewById<ImageView>(R.id.chatmessage_filter_icon)
                    .setImageResource(R.drawable.ic_speechbubbles_off)
                view.findViewById<ImageView>(R.id.geomessage_filter_icon)
                    .setImageResource(R.drawable.ic_draw_on)
            }
            else -> {
                view.findViewById<ImageView>(R.id.chatmessage_filter_icon)
                    .setImageResource(R.drawable.ic_speechbubbles_off)
                view.findViewById<ImageView>(R.id.geomessage_filter_icon)
                    .setImageResource(R.drawable.ic_draw_off)
            }
        }
    }
}
