/*
 * Runs a chat conversation screen as an MVI fragment. Navigation arguments (mission id, an
 * optional conversation key, and JSON-encoded sets of member usernames and team infos) are passed
 * to the model, user gestures become Action objects through performAction, and render() turns each
 * ViewState back into widget visibility, recipient chips, toolbar text and list data. The screen
 * has two phases. In the first, the user picks recipients through a search field, a member and
 * team list, and chips. In the second, a message preview or the full chat replaces them. Outgoing
 * text and the local file paths staged in the attachment adapter are handed off in an Action, and
 * the adapter is cleared afterwards.
 */
package com.esri.responder.tennineone.screen.messages.chatConversation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.common.TeamInfo
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.system.SystemUtils
import com.esri.responder.tennineone.common.util.addPopUpClickListener
import com.esri.responder.tennineone.common.util.getOptionalScreenArgs
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import com.esri.responder.tennineone.common.util.putScreenArgs
import com.esri.responder.tennineone.common.util.putScreenArgsBundle
import com.esri.responder.tennineone.common.util.putScreenArgsSerializable
import com.esri.responder.tennineone.common.util.setDebounceListener
import com.esri.responder.tennineone.common.util.toTeamInfo
import com.esri.responder.tennineone.common.view.imageView.AvatarView
import com.esri.responder.tennineone.common.view.recyclerView.AttachmentAdapter
import com.esri.responder.tennineone.common.view.recyclerView.MembersAndTeamsAdapter
import com.esri.responder.tennineone.common.view.textView.addLimitTextChangeListener
import com.esri.responder.tennineone.screen.messages.chatConversation.ChatConversationIntent.Action
import com.esri.responder.tennineone.screen.messages.chatConversation.ChatConversationModel.ViewState
import com.esri.responder.tennineone.screen.teamsAndMembers.TeamsAndMembersSelectView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.koin.android.ext.android.get
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * Almost every method looks up widgets through requireView(), so none of them may run before
 * onViewCreated or after the view is destroyed. Helper classes receive this fragment as a
 * constructor argument, which is why some members are internal rather than private.
 */
class ChatConversationView : MviFragment<ViewState, Action>() {
    override val toolbarState = NavigationHostActivity.ToolbarState(false)

    // region AdapterContainer

    private val chatMessageAdapter by lazy { createChatMessageAdapter(this) }
    private val membersAndTeamsAdapter by lazy { createMembersAndTeamsAdapter(this) }

    // endregion

    // region Attachments Handler

    internal val addAttachmentsResult = MutableStateFlow<Set<String>?>(null)
    /**
     * Holds the attachments staged for the next message. The send button, the sketch menu and
     * showCreateSketch all read the local file paths from it and then clear it. Its itemCount also
     * decides whether the send button is enabled.
     */
    internal val newChatAttachmentAdapter: AttachmentAdapter by lazy {
        AttachmentAdapter(
            AttachmentAdapter.ViewMode.THUMBNAIL,
            get<ResponderFileTransferMediator>().attachmentFileDownloader
        )
    }

    // endregion

    // region Listeners

    private val searchTextWatcher by lazy { createSearchTextWatcher(this) }
    /**
     * Both search listeners are attached to the recipient search field in setupToRecipientLayout.
     */
    private val searchActionListener by lazy { createSearchActionListener(this) }

    // endregion

    // region MviView

    override fun createMviComponent(): MviComponent<ViewState, Action> {
        // The model and the intent are both resolved from Koin under the qualifier
        // Screen.CHAT_CONVERSATION.name.
        return MviComponent(
            model = get(named(Screen.CHAT_CONVERSATION.name)) {
                // Parameter order is mission id, conversation key (may be null), member usernames,
                // team infos. Each set argument arrives as a JSON string, and a missing argument
                // becomes an empty set, so the model never receives a null set.
                parametersOf(
                    arguments?.getRequiredScreenArgs(Screen.Args.MISSION_ID),
                    arguments?.getOptionalScreenArgs(Screen.Args.CONVERSATION_KEY),
                    arguments?.getOptionalScreenArgs(Screen.Args.MEMBER_USERNAMES)?.let {
                        // The anonymous TypeToken subclass keeps the generic type Set<String>,
                        // which Gson cannot recover from an erased class.
                        SystemUtils.gson.fromJson<Set<String>>(it, object : TypeToken<Set<String>>() {}.type)
                    } ?: emptySet<String>(),
                    arguments?.getOptionalScreenArgs(Screen.Args.TEAM_INFO_SET)?.let {
                        SystemUtils.gson.fromJson<Set<TeamInfo>>(it, object : TypeToken<Set<TeamInfo>>() {}.type)
                    } ?: emptySet<TeamInfo>(),
                )
            },
            intent = get(named(Screen.CHAT_CONVERSATION.name))
        )
    }

    /**
     * attachToRoot is false because the fragment manager attaches the returned view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.chat_conversation_layout, container, false)
    }

    /**
     * Wires adapters and listeners onto the freshly inflated view. render() depends on the
     * adapters being attached here first.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupToolbar()
        setupToRecipientLayout()
        setupChatConversationLayout()
        setupChatSendMessageLayout()
    }

    override fun onStart() {
        super.onStart()

        // The coordinator flag is true only between onStart and onStop, while this screen is
        // started.
        MainCoordinator.setIsOnChatConversation(true)

        // Attachment collection runs in parentJob's scope on the MVI dispatcher.
        parentJob.scope(CoroutineDispatchers.MVI).launch { onStartCoroutine() }

        // Listens on childFragmentManager, the same manager showSelectView uses for the selection
        // dialog. The result bundle uses the same JSON keys as this screen's arguments. For
        // example, a bundle with only MEMBER_USERNAMES decoding to {a, b} yields
        // UpdateParticipants(emptyList, [a, b]).
        childFragmentManager.setFragmentResultListener(
            Screen.CHAT_CONVERSATION.name, this
        ) { _, bundle ->
            val teams =
                bundle.getOptionalScreenArgs(Screen.Args.TEAM_INFO_SET)?.let {
                    SystemUtils.gson.fromJson<Set<TeamInfo>>(it, object : TypeToken<Set<TeamInfo>>() {}.type)
                } ?: emptySet()
            val teamInfoList = teams.toList()
            val memberUserNames = bundle.getOptionalScreenArgs(Screen.Args.MEMBER_USERNAMES)?.let {
                SystemUtils.gson.fromJson<Set<String>>(it, object : TypeToken<Set<String>>() {}.type)
            } ?: emptySet()
            val memberUserNamesList = memberUserNames.toList()

            performAction(Action.UpdateParticipants(teamInfoList, memberUserNamesList))
        }
    }

    override fun onStop() {
        super.onStop()

        MainCoordinator.setIsOnChatConversation(false)
    }

    override fun onDestroyView() {
        // Each adapter is nulled while the view still exists and before super.onDestroyView.
        // Because the lazy adapters outlive the view, detaching them stops the old RecyclerViews
        // staying reachable through them.
        requireView().findViewById<RecyclerView>(R.id.chat_conversation_to_recipient_members_list_layout).adapter = null
        requireView().findViewById<RecyclerView>(R.id.chat_conversation_body_layout).adapter = null
        requireView().findViewById<RecyclerView>(R.id.chat_send_message_attachments_recyclerView).adapter = null
        super.onDestroyView()
    }

    override fun render(viewState: ViewState) {
        requireView().findViewById<Toolbar>(R.id.chat_conversation_toolbar).visibility = View.VISIBLE

        // A non-null filteredResult means a search is active and only its matches are listed. Null
        // restores the full teams and members list.
        viewState.filteredResult.let { filteredResult ->
            if(filteredResult != null) {
                membersAndTeamsAdapter.updateData(
                    updatedStates = filteredResult.memberStates,
                    updatedTeams = filteredResult.teamStates
                )

            } else {
                membersAndTeamsAdapter.updateData(
                    updatedStates = viewState.allTeamsAndMembers.memberStates,
                    updatedTeams = viewState.allTeamsAndMembers.teamStates
                )
            }
        }

        val chatViewMode = viewState.action

        // Shows the sending overlay while a send is in progress and hides it otherwise.
        viewState.isSending.let { isSending ->
            when {
                isSending -> requireView().findViewById<View>(R.id.chat_conversation_sending_layout).visibility =
                    View.VISIBLE
                !isSending -> requireView().findViewById<View>(R.id.chat_conversation_sending_layout).visibility =
                    View.GONE
            }
        }

        // The action picks one of three modes: ShowChatPreview, ShowFullChatView, or anything
        // else, which shows the recipient picker. Chips are rebuilt only when the preview came
        // from the selection view, and the rebuild replaces any chips already present.
        if (chatViewMode is Action.ShowChatPreview) {
            setToolbarParticipants(viewState)
            showChatPreview(viewState)
            chatMessageAdapter.updateState(viewState)
            if (chatViewMode.fromSelectionView)
                updateChips(viewState.chatTeams, viewState.chatMembers)

        } else if (chatViewMode is Action.ShowFullChatView) {
            setToolbarParticipants(viewState)
            showChatPreview(viewState)
            // Full chat hides the recipient header and makes a tap on the toolbar open the full
            // chat.
            showFullChatView(chatViewMode.missionId, chatViewMode.teams, chatViewMode.members)
            chatMessageAdapter.updateState(viewState)

        } else {
            hideChatPreview()
            showToRecipientList()
        }

        // When the state carries a search-add result, this adds a chip for its team or member and
        // refreshes the toolbar. The preview is requested only if the search field has lost focus;
        // otherwise the recipient list stays open for further picking.
        viewState.searchAddResult.getValue { searchResult ->
            addChip(searchResult.team, searchResult.member)
            setToolbarParticipants(viewState)
            with(requireView().findViewById<AppCompatEditText>(R.id.chat_conversation_to_recipient_header_editText)) {
                when {
                    hasFocus() -> hideChatPreview()
                    else -> performAction(Action.ShowChatPreview())
                }
            }
        }

        viewState.transientAction.getValue { action ->
            when {
                // After a removal, the preview returns only if the field is unfocused and at least
                // one team or member is still selected. Otherwise the recipient list is shown.
                action is Action.RemoveParticipant -> {
                    setToolbarParticipants(viewState)

                    with(requireView().findViewById<AppCompatEditText>(R.id.chat_conversation_to_recipient_header_editText)) {
                        when {
                            !hasFocus() && (viewState.chatTeams.isNotEmpty() || viewState.chatMembers.isNotEmpty()) -> performAction(Action.ShowChatPreview())
                            else -> hideChatPreview()
                        }
                    }
                }
                // The add button sends ShowSelectView() with no fields set, so the state's copy of
                // the action must carry missionId, teams and members, or !! throws.
                action is Action.ShowSelectView -> showSelectView(
                    action.missionId!!, action.teams!!, action.members!!
                )
                action is Action.CreateSketch -> showCreateSketch(action)
            }
        }
    }

    // endregion

    // region Setup Views

    private fun setupToolbar() {
        // The navigation (back) button click is handled by the listener returned from
        // setupToolbarNavigationListener.
        requireView().findViewById<Toolbar>(R.id.chat_conversation_toolbar)
            .setNavigationOnClickListener(setupToolbarNavigationListener())
    }

    private fun setupToRecipientLayout() {
        with(requireView().findViewById<RecyclerView>(R.id.chat_conversation_to_recipient_members_list_layout)) {
            adapter = membersAndTeamsAdapter
            addItemDecoration(
                DividerItemDecoration(
                    requireContext(),
                    DividerItemDecoration.VERTICAL
                )
            )
        }

        // The search field filters through the text watcher. Focus shows the recipient list, and
        // losing focus asks the model for the preview.
        with(requireView().findViewById<AppCompatEditText>(R.id.chat_conversation_to_recipient_header_editText)) {
            addTextChangedListener(searchTextWatcher)
            setOnEditorActionListener(searchActionListener)
            setOnFocusChangeListener { _, hasFocus ->
                when {
                    hasFocus -> hideChatPreview()
                    else -> performAction(Action.ShowChatPreview())
                }
            }
        }

        with(requireView().findViewById<ImageButton>(R.id.chat_conversation_to_recipient_header_add_button)) {
            // Debounced to limit repeated taps on the add button.
            setDebounceListener {
                performAction(Action.ShowSelectView())
            }
        }
    }

    private fun setupChatConversationLayout() {
        with(requireView().findViewById<RecyclerView>(R.id.chat_conversation_body_layout)) {
            adapter = chatMessageAdapter
        }

        // Scrolls to the newest message whenever the list's bottom edge moves. For example, if a
        // resize moves bottom from 1800 to 1100, the list scrolls to its last item.
        requireView().findViewById<RecyclerView>(R.id.chat_conversation_body_layout)
            .addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
                if (bottom != oldBottom) smoothScrollLastMessage()
            }
    }

    private fun setupChatSendMessageLayout() {
        with(requireView().findViewById<ImageButton>(R.id.chat_send_message_sketch_button)) {
            // Stays disabled until participants exist; showToolbarParticipantLayout enables it and
            // hideToolbarParticipantLayout disables it again.
            isEnabled = false
        }

        setupSendMessageSketchButton()

        setupSendMessageAttachmentsButton()

        setupSendMessageSendButton()

        // Re-evaluated on each text change. Send is enabled when the text is non-blank or an
        // attachment is staged, and also a conversation key argument exists or at least one chip
        // is present. For example, blank text with 1 attachment, no key and 0 chips leaves it
        // disabled.
        addLimitTextChangeListener(
            requireView().findViewById(R.id.chat_send_message_editText),
            requireView().findViewById(R.id.chat_send_message_charLimit_textView),
            280, 50
        ) { text ->
            requireView().findViewById<ImageButton>(R.id.chat_send_message_send_button).isEnabled =
                (!text.isBlank() || newChatAttachmentAdapter.itemCount > 0)
                        && ((arguments?.getOptionalScreenArgs(Screen.Args.CONVERSATION_KEY) != null) || (requireView().findViewById<ChipGroup>(
                    R.id.chat_conversation_to_recipient_header_search_chipGroup
                ).childCount > 0))
        }

        with(requireView().findViewById<RecyclerView>(R.id.chat_send_message_attachments_recyclerView)) {
            adapter = newChatAttachmentAdapter
        }

        // Sets the progress label text to the sending string.
        requireView().findViewById<TextView>(R.id.progress_bar_textView)
            .text = getString(R.string.sending)
    }

    /**
     * The two menu entries differ only in the boolean passed to CreateSketch: true for a new
     * point, false for a freehand sketch. Each snapshots the current text and the local attachment
     * paths.
     */
    private fun setupSendMessageSketchButton() {
        requireView().findViewById<ImageButton>(R.id.chat_send_message_sketch_button)
            .addPopUpClickListener(
                listOf(
                    getString(R.string.create_new_point) to {
                        // Only attachments with a Local source contribute a path. Other sources
                        // are dropped, and toSet removes duplicate paths.
                        val localFilePaths = newChatAttachmentAdapter.attachments.mapNotNull {
                            (it.source as? Attachment.Source.Local)?.filePath
                        }.toSet()
                        val messageText =
                            requireView().findViewById<EditText>(R.id.chat_send_message_editText).text?.toString()
                        performAction(Action.CreateSketch(true, messageText, localFilePaths))
                    },
                    getString(R.string.create_new_freehand_sketch) to {
                        val localFilePaths = newChatAttachmentAdapter.attachments.mapNotNull {
                            (it.source as? Attachment.Source.Local)?.filePath
                        }.toSet()
                        val messageText =
                            requireView().findViewById<EditText>(R.id.chat_send_message_editText).text?.toString()
                        performAction(Action.CreateSketch(false, messageText, localFilePaths))
                    }
                )
            )
    }

    /**
     * The two attachment menu entries run the gallery and photo actions built by the helpers
     * below.
     */
    private fun setupSendMessageAttachmentsButton() {
        requireView().findViewById<ImageButton>(R.id.chat_send_message_attachments_button)
            .addPopUpClickListener(
                listOf(
                    getString(R.string.choose_from_gallery) to chooseFromGalleryAction(),
                    getString(R.string.take_photo) to takePhotoAction()
                )
            )
    }

    /**
     * Starts disabled; only the limit text listener set up in setupChatSendMessageLayout enables
     * it.
     */
    private fun setupSendMessageSendButton() {
        with(requireView().findViewById<ImageButton>(R.id.chat_send_message_send_button)) {
            isEnabled = false
        }

        with(requireView().findViewById<ImageButton>(R.id.chat_send_message_send_button)) {
            setDebounceListener {
                val textContent = requireView().findViewById<EditText>(R.id.chat_send_message_editText).text.toString()
                // Only an empty field with no attachments is ignored. Whitespace-only text passes
                // this check and is sent as is.
                if (textContent.isNotEmpty() || newChatAttachmentAdapter.itemCount > 0) {
                    // textContent was captured above, so clearing the field here does not lose the
                    // message.
                    requireView().findViewById<EditText>(R.id.chat_send_message_editText).text.clear()

                    val attachments = newChatAttachmentAdapter.attachments.mapNotNull {
                        (it.source as? Attachment.Source.Local)?.filePath
                    }.toSet()

                    // Cleared after the paths are collected. Clearing first would send an empty
                    // attachment set.
                    newChatAttachmentAdapter.clear()
                    performAction(Action.SendChat(textContent, attachments))
                }
            }
        }
    }

    // endregion

    // region Views Update

    private fun setToolbarParticipants(viewState: ViewState) {
        // Runs in a coroutine on the UI dispatcher, so it completes after the current render call
        // returns.
        parentJob.scope(CoroutineDispatchers.UI).launch {
            // The user's own entry is removed and the rest sorted by full name. For example,
            // [self, Zoe, Al] becomes [Al, Zoe].
            val chatMembers = (viewState.chatMembers - viewState.selfUser).toMutableList()
            if (chatMembers.size > 1) chatMembers.sortBy { it.fullName }

            // With no teams, members or non-entries at all, the toolbar shows the new-chat label
            // and the sketch button is disabled.
            if (viewState.chatTeams.isEmpty() && chatMembers.isEmpty() && viewState.nonTeams.isEmpty() && viewState.nonMembers.isEmpty()) {
                hideToolbarParticipantLayout()
            } else {
                with(requireView().findViewById<TextView>(R.id.chat_conversation_toolbar_title_textView)) {
                    text = getTitleText(viewState.chatTeams, chatMembers, viewState.nonTeams, viewState.nonMembers)
                }

                with(requireView().findViewById<TextView>(R.id.chat_conversation_toolbar_subTitle_textView)) {
                    text = getSubTitleText(viewState.selfUser, viewState.chatTeams, chatMembers)
                }

                showToolbarParticipantLayout()

                with(requireView().findViewById<AvatarView>(R.id.chat_conversation_toolbar_avatarView)) {
                    setParticipants(
                        chatMembers, viewState.chatTeams, viewState.nonMembers, viewState.nonTeams
                    )
                }
            }
        }
    }

    private fun addChip(team: Team?, member: Member?) {
        // Prefers the team title and falls back to the member's full name. If both are null, no
        // chip is added.
        val chipText = team?.title ?: member?.fullName
        if (chipText != null) {
            val chip = Chip(requireContext())
            with(chip) {
                text = chipText
                isCloseIconVisible = true
                isClickable = true
                isCheckable = false
                // The close listener gets the chip text together with whichever of team or member
                // was given.
                setOnCloseIconClickListener(addChipCloseListener(chipText, team, member))
            }
            with(requireView().findViewById<ChipGroup>(R.id.chat_conversation_to_recipient_header_search_chipGroup)) {
                addView(chip, childCount)
            }
            // After a chip is added, the filter is cleared and the search text emptied so the next
            // search starts fresh.
            performAction(Action.ClearFilter)
            requireView().findViewById<AppCompatEditText>(R.id.chat_conversation_to_recipient_header_editText)
                .setText("")
        }
    }

    /**
     * Rebuilds the chip group from scratch, with all teams first and then all members, each in
     * list order.
     */
    private fun updateChips(teams: List<Team>, members: List<Member>) {
        with(requireView().findViewById<ChipGroup>(R.id.chat_conversation_to_recipient_header_search_chipGroup)) {
            removeAllViews()
        }
        teams.forEach { team ->
            val chip = Chip(requireContext())
            with(chip) {
                text = team.title
                isCloseIconVisible = true
                isClickable = true
                isCheckable = false
                setOnCloseIconClickListener(teamChipCloseListener(team))
            }
            with(requireView().findViewById<ChipGroup>(R.id.chat_conversation_to_recipient_header_search_chipGroup)) {
                addView(chip, childCount)
            }
        }

        members.forEach { member ->
            val chip = Chip(requireContext())
            with(chip) {
                text = member.fullName
                isCloseIconVisible = true
                isClickable = true
                isCheckable = false
                setOnCloseIconClickListener(memberChipCloseListener(member))
            }
            with(requireView().findViewById<ChipGroup>(R.id.chat_conversation_to_recipient_header_search_chipGroup)) {
                addView(chip, childCount)
            }
        }
    }

    /**
     * Always hides the recipient list. An empty chatItems list shows the first-message prompt in
     * place of the message list.
     */
    private fun showChatPreview(viewState: ViewState) {
        requireView().findViewById<View>(R.id.chat_conversation_to_recipient_members_list_layout).visibility =
            View.GONE
        if (viewState.chatItems.isEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.chat_conversation_body_layout).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.chat_conversation_to_recipient_first_message_textView)
                .visibility = View.VISIBLE

        } else {
            requireView().findViewById<TextView>(R.id.chat_conversation_to_recipient_first_message_textView)
                .visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.chat_conversation_body_layout).visibility = View.VISIBLE
        }
    }

    private fun showSelectView(missionId: String, teams: List<Team>, members: List<Member>) {
        // Shown on childFragmentManager so the result listener registered in onStart receives its
        // result. Teams are sent as a JSON set of TeamInfo and members as a JSON set of usernames,
        // the same format createMviComponent decodes.
        with(TeamsAndMembersSelectView()) {
            arguments = Bundle().apply {
                putScreenArgs(Screen.Args.MISSION_ID, missionId)
                putScreenArgs(Screen.Args.TEAM_INFO_SET, SystemUtils.gson.toJson(teams.map { toTeamInfo(it) }.toSet()))
                putScreenArgs(Screen.Args.MEMBER_USERNAMES, SystemUtils.gson.toJson(members.map { it.userName }.toSet()))
            }
            show(this@ChatConversationView.childFragmentManager, null)
        }
    }

    private fun showFullChatView(missionId: String, teams: List<Team>, members: List<Member>) {
        requireView().findViewById<ConstraintLayout>(R.id.chat_conversation_to_recipient_header_layout).visibility =
            View.GONE
        requireView().findViewById<Toolbar>(R.id.chat_conversation_toolbar).setOnClickListener(
            showFullChatClickListener(
                missionId, teams, members
            )
        )
    }

    private fun showToRecipientList() {
        requireView().findViewById<ConstraintLayout>(R.id.chat_conversation_to_recipient_header_layout).visibility =
            View.VISIBLE
    }

    private fun showCreateSketch(action: Action.CreateSketch) {
        // Navigates to the sketch tool. The nested SCREEN and SCREEN_ARGS entries describe the
        // CREATE_GEOMESSAGE screen and its arguments.
        MainCoordinator.showDestination(Screen.SKETCH_TOOL, Bundle().apply {
            putScreenArgs(Screen.Args.MISSION_ID, action.missionId)
            // The offline map area id is added only when the session has one.
            get<ResponderSessionInfoRepository>().sessionInfo?.currentOfflineMapAreaId?.let { offlineAreaId ->
                putScreenArgs(Screen.Args.OFFLINE_MAP_AREA_ID, offlineAreaId)
            }
            putScreenArgsSerializable(Screen.Args.SCREEN, Screen.CREATE_GEOMESSAGE)
            putScreenArgsBundle(Screen.Args.SCREEN_ARGS, Bundle().apply {
                putScreenArgs(Screen.Args.MISSION_ID, action.missionId)
                // Point mode travels as the string "true" or "false".
                putScreenArgs(Screen.Args.GEOMESSAGE_POINT_MODE, action.isCreatePoint.toString())
                putScreenArgs(Screen.Args.CONVERSATION_KEY, action.conversationKey)
                putScreenArgs(
                    Screen.Args.MEMBER_USERNAMES,
                    action.messageUserNames?.let { SystemUtils.gson.toJson(it) })
                putScreenArgs(Screen.Args.TEAM_INFO_SET, action.messageTeamInfo?.let { SystemUtils.gson.toJson(it) })
                // Moves non-blank message text into the arguments and clears the field, so the
                // text is not also left behind in this screen.
                with(requireView().findViewById<EditText>(R.id.chat_send_message_editText)) {
                    if (text.isNotBlank()) {
                        putScreenArgs(Screen.Args.MESSAGE_TEXT, text.toString())
                        text.clear()
                    }
                }
                // Moves the local attachment paths into the arguments as a JSON set and clears the
                // adapter, so the same files are not staged twice.
                if (newChatAttachmentAdapter.attachments.isNotEmpty()) {
                    putScreenArgs(
                        Screen.Args.LOCAL_FILE_PATHS, newChatAttachmentAdapter.attachments
                            .mapNotNull { (it.source as? Attachment.Source.Local)?.filePath }
                            .toSet().let { SystemUtils.gson.toJson(it) }
                    )
                    newChatAttachmentAdapter.clear()
                }
            })
        })
    }

    /**
     * Opens the mission map on the SKETCH_DETAILS screen for the given message's id, adding the
     * offline map area id when the session has one.
     */
    internal fun showSketch(message: Message) {
        MainCoordinator.showDestination(Screen.MISSION_MAP, Bundle().apply {
            putScreenArgs(Screen.Args.MISSION_ID, message.missionId)
            get<ResponderSessionInfoRepository>().sessionInfo?.currentOfflineMapAreaId?.let {
                putScreenArgs(Screen.Args.OFFLINE_MAP_AREA_ID, it)
            }
            putScreenArgsSerializable(Screen.Args.SCREEN, Screen.SKETCH_DETAILS)
            putScreenArgsBundle(Screen.Args.SCREEN_ARGS, Bundle().apply {
                putScreenArgs(Screen.Args.GEOMESSAGE_ID, message.id)
            })
        })
    }

    // endregion

    // region Advanced Utilities

    private fun hideToolbarParticipantLayout() {
        // Used when there are no participants yet: shows the new-chat label and disables the
        // sketch button.
        requireView().findViewById<ConstraintLayout>(R.id.chat_conversation_toolbar_participant_layout).visibility =
            View.GONE
        requireView().findViewById<TextView>(R.id.chat_conversation_toolbar_new_chat_textView).visibility =
            View.VISIBLE
        requireView().findViewById<ImageButton>(R.id.chat_send_message_sketch_button).isEnabled = false
    }

    /**
     * The counterpart of hideToolbarParticipantLayout: shows the participant header and enables
     * the sketch button.
     */
    private fun showToolbarParticipantLayout() {
        requireView().findViewById<ConstraintLayout>(R.id.chat_conversation_toolbar_participant_layout).visibility =
            View.VISIBLE
        requireView().findViewById<TextView>(R.id.chat_conversation_toolbar_new_chat_textView).visibility =
            View.GONE
        requireView().findViewById<ImageButton>(R.id.chat_send_message_sketch_button).isEnabled = true
    }

    /**
     * Shows the recipient list in place of both the message list and the first-message prompt.
     */
    private fun hideChatPreview() {
        requireView().findViewById<RecyclerView>(R.id.chat_conversation_body_layout).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.chat_conversation_to_recipient_first_message_textView).visibility =
            View.GONE
        requireView().findViewById<View>(R.id.chat_conversation_to_recipient_members_list_layout).visibility =
            View.VISIBLE
    }

    private fun getTitleText(
        teams: List<Team>, members: List<Member>, nonTeams: List<TeamInfo>, nonMembers: List<String>
    ): String {
        // Titles are grouped in the order teams, members, non-teams, non-members, each group
        // sorted on its own. Non-member names are not trimmed. For example, teams [Bravo, Alpha],
        // members [Cy] and nonMembers [x] give "Alpha, Bravo, Cy, ...", because joinToString
        // appends "..." past the limit.
        val titles = mutableListOf<String>()
        titles.addAll(teams.map { it.title.trim() }.sorted())
        titles.addAll(members.map { it.fullName.trim() }.sorted())
        titles.addAll(nonTeams.map { it.title.trim() }.sorted())
        titles.addAll(nonMembers.sorted())

        // Only the first three names are shown, the rest are truncated
        return titles.joinToString(", ", limit = 3)
    }

    /**
     * Counts distinct usernames across all teams' member lists plus the direct members, excluding
     * the user. Non-teams and non-members are not counted. For example, team members [self, a, b]
     * and members [b, c] give {a, b, c}, which is 3.
     */
    private fun getSubTitleText(selfUser: Member, teams: List<Team>, members: List<Member>): String {
        val numberOfParticipants =
            ((teams.flatMap { it.members - selfUser.userName }) + (members - selfUser).map { it.userName })
                .toSet().size
        return requireContext().getString(R.string.number_of_participants, "$numberOfParticipants")
    }

    // endregion

    internal fun smoothScrollLastMessage() {
        // Waits 200 ms before scrolling and skips the scroll when the list is empty. The last
        // index is itemCount - 1.
        parentJob.scope(CoroutineDispatchers.UI).launch {
            delay(200)
            if (chatMessageAdapter.itemCount > 0)
                (requireView().findViewById<View>(R.id.chat_conversation_body_layout) as? RecyclerView)?.smoothScrollToPosition(
                    chatMessageAdapter.itemCount - 1
                )
        }
    }

    // region Helpers (each body lives in its own file beside this one)

    private fun createChatMessageAdapter(view: ChatConversationView) = ChatMessageAdapterFactory(view).invoke()

    private fun createMembersAndTeamsAdapter(view: ChatConversationView) = MembersAndTeamsAdapterFactory(view).invoke()

    private fun createSearchTextWatcher(view: ChatConversationView) = SearchTextWatcherProvider(view).invoke()

    private fun createSearchActionListener(view: ChatConversationView) = SearchActionListenerFactory(view).invoke()

    /**
     * Called only from the coroutine launched in onStart.
     */
    private suspend fun onStartCoroutine() = ChatConversationOnStart(this).collectAttachments()

    /**
     * The same listener instance is returned on every call.
     */
    private fun setupToolbarNavigationListener(): View.OnClickListener = ToolbarBackClickListener

    private fun chooseFromGalleryAction(): () -> Unit = SelectImagesAction(this)

    private fun takePhotoAction(): () -> Unit = TakePhotoAction(this)

    private fun addChipCloseListener(text: String, team: Team?, member: Member?): View.OnClickListener =
        ChatConversationAddChipClickListener(text, this, team, member)

    private fun teamChipCloseListener(team: Team): View.OnClickListener = RemoveTeamChipListener(this, team)

    private fun memberChipCloseListener(member: Member): View.OnClickListener = RemoveMemberChipListener(this, member)

    private fun showFullChatClickListener(missionId: String, teams: List<Team>, members: List<Member>): View.OnClickListener =
        ShowFullChatClickListener(missionId, teams, members)

    // endregion
}
