/*
 * Shows one sketch geomessage next to the shared map. The map zooms to and selects the item, and
 * the panel lists its sender, time, location, attachments and chat text. The geomessage id from
 * the screen arguments feeds both the Koin-built model and the map calls. createMviComponent wires
 * the model and intent, and onViewCreated sets up the map views, the attachment list and the
 * message button. render then fills the views from each view state and can open the chat
 * conversation from the showChat payload.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.sketchDetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.system.SystemUtils
import com.esri.responder.tennineone.common.util.DateFormatType
import com.esri.responder.tennineone.common.util.formatDate
import com.esri.responder.tennineone.common.util.formatLocation
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import com.esri.responder.tennineone.common.util.putScreenArgs
import com.esri.responder.tennineone.common.util.visibilityToggle
import com.esri.responder.tennineone.common.view.imageView.AvatarView
import com.esri.responder.tennineone.common.view.recyclerView.AttachmentAdapter
import com.esri.responder.tennineone.screen.missionMap.MapItemsView

import com.google.android.material.bottomsheet.BottomSheetBehavior

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

import kotlinx.coroutines.launch

/**
 * Implements SharedMapScreen so the coordinator can hand in the shared map, buttons and panel
 * through setSharedMapViews.
 */
class SketchDetailsView : MviFragment<SketchDetailsModel.ViewState, SketchDetailsIntent.Action>(),
    SharedMapViewsCoordinator.SharedMapScreen {

    override lateinit var toolbarState: NavigationHostActivity.ToolbarState

    /**
     * Stays null until setSharedMapViews is called; while null, onViewCreated leaves the map, FABs
     * and panel untouched.
     */
    private var sharedMapViews: SharedMapViews? = null

    override fun setSharedMapViews(sharedMapViews: SharedMapViews) {
        this.sharedMapViews = sharedMapViews
    }

    /**
     * The title comes from the injected context helper, not the fragment, because a fragment has
     * no context of its own while its initializer runs.
     */
    init {
        toolbarState = NavigationHostActivity.ToolbarState(
            title = com.esri.responder.tennineone.architecture.dependencyInjection.getContext()
                .getString(R.string.sketch_details),
            showBackButton = true
        )
    }

    override fun createMviComponent(): MviComponent<SketchDetailsModel.ViewState, SketchDetailsIntent.Action> {

        // The model and the intent are looked up under the same screen-name qualifier, so both
        // belong to this screen's definitions.
        val qualifier = named(Screen.SKETCH_DETAILS.name)

        val model: MviModel<SketchDetailsModel.ViewState, SketchDetailsIntent.Action> =
            getKoin().get(qualifier) {
                // The model receives the geomessage id as a Koin parameter; getRequiredScreenArgs
                // reads it from the fragment arguments.
                parametersOf(getRequiredScreenArgs(arguments, Screen.Args.GEOMESSAGE_ID))
            }

        val intent: MviIntent<SketchDetailsIntent.Action> =
            getKoin().get(qualifier)

        return MviComponent(model, intent)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.geomessage_details_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        sharedMapViews?.apply {
            sharedMap.mapItemsView.run {
                // The map zooms to the geomessage first and then selects that same item, using the
                // id that was given to the model.
                zoomToItem(MapItemsView.GraphicsType.GEOMESSAGE, getRequiredScreenArgs(arguments, Screen.Args.GEOMESSAGE_ID))
                selectItem(MapItemsView.GraphicsType.GEOMESSAGE, getRequiredScreenArgs(arguments, Screen.Args.GEOMESSAGE_ID))
            }
            sharedFABs.resetDefaultState()
            // The bottom sheet opens half expanded, so the selected item stays visible on the map
            // above the details.
            sharedPanel.bottomSheetState =
                SharedMapViews.SharedPanel.BottomSheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
        }

        // This adapter has to exist before render runs, because render casts the list's adapter to
        // AttachmentAdapter to push attachment updates.
        requireView().findViewById<RecyclerView>(R.id.drawing_details_content_attachments_recyclerView).adapter = AttachmentAdapter(
            viewMode = AttachmentAdapter.ViewMode.THUMBNAIL,
            attachmentFileDownloader = getKoin().get<ResponderFileTransferMediator>().attachmentFileDownloader
        )

        requireView().findViewById<RecyclerView>(R.id.drawing_details_content_attachments_recyclerView).addItemDecoration(
            DividerItemDecoration(
                requireView().findViewById<RecyclerView>(R.id.drawing_details_content_attachments_recyclerView).context,
                DividerItemDecoration.VERTICAL
            )
        )

        requireView().findViewById<LinearLayout>(R.id.drawing_details_content_message_button).setOnClickListener {
            performAction(SketchDetailsIntent.Action.MessageSender)
        }
    }

    override fun render(viewState: SketchDetailsModel.ViewState) {

        viewState.showChat.getValue {

            // The sender joins the participants if part of the conversation key; the own user is left out.
            val memberUsernames = it.messageUserNames.toMutableList()

            // The !! throws if the conversation key is null. For example, with message users [a,
            // b], sender c, a key containing c and self user a, the list becomes [b, c].
            if (it.chatConversationKey!!.contains(it.senderUserName))
                memberUsernames.add(it.senderUserName)

            // Only the first matching entry for the own user name is removed.
            memberUsernames.remove(viewState.selfUser.userName)

            MainCoordinator.showDestination(
                Screen.CHAT_CONVERSATION, Bundle().apply {
                    putScreenArgs(this, Screen.Args.MISSION_ID, it.missionId)
                    putScreenArgs(this, Screen.Args.CONVERSATION_KEY, it.chatConversationKey)
                    // The member list and the team info are written as JSON text with Gson before
                    // being stored as screen arguments.
                    putScreenArgs(this, Screen.Args.MEMBER_USERNAMES, SystemUtils.gson.toJson(memberUsernames))
                    putScreenArgs(this, Screen.Args.TEAM_INFO_SET, SystemUtils.gson.toJson(it.messageTeamInfo))
                }
            )
        }

        // The avatar is set inside a coroutine on the UI dispatcher in parentJob's scope, while
        // the other header views are filled synchronously.
        parentJob.scope(CoroutineDispatchers.UI).launch {

            requireView().findViewById<AvatarView>(R.id.drawing_details_header_icon)
                .setMember(viewState.senderUser)
        }

        requireView().findViewById<TextView>(R.id.drawing_details_header_title).text = viewState.senderUser.fullName

        requireView().findViewById<TextView>(R.id.drawing_details_header_subtitle).text = formatDate(
            viewState.geomessage.timeStamp,
            DateFormatType.DRAWING_DETAILS
        )

        // When there is no location, the localized unknown string is shown instead of formatted
        // coordinates.
        requireView().findViewById<TextView>(R.id.drawing_details_content_location_value).text = viewState.geomessageLocation
            ?.let { formatLocation(it) }
            ?: getString(R.string.unknown)

        (requireView().findViewById<RecyclerView>(R.id.drawing_details_content_attachments_recyclerView)
            .adapter as AttachmentAdapter).updateState(viewState.attachments, viewState.numOfPlaceHolderAttachments)

        val chatText = viewState.geomessage.chatText

        // Chat text that is null, empty or only whitespace hides the message view. Since render
        // runs for every state, visibility is set both ways, so a view shown for an earlier state
        // can be hidden again.
        if (!chatText.isNullOrBlank()) {

            requireView().findViewById<TextView>(R.id.drawing_details_content_message_textView).visibilityToggle(true)

            requireView().findViewById<TextView>(R.id.drawing_details_content_message_textView).text = chatText
        }
        else
            requireView().findViewById<TextView>(R.id.drawing_details_content_message_textView).visibilityToggle(false)
    }
}
