/*
 * Backs a chat conversation screen in a mission. It seeds the view state from the database, then
 * turns user actions into new view states: adding or removing participants, filtering the roster,
 * showing previews and sketches, and building and sending chat messages. Actions arrive through
 * observeActions, which also starts two observers that keep the roster and the message list
 * current. The properties must be set up in the order declared: missionTeamsAndMembers before
 * viewState, and viewState before viewStateStream. While actions are observed, notifications for
 * an existing conversation key are hidden.
 */
package com.esri.responder.tennineone.screen.messages.chatConversation

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.common.TeamInfo
import com.esri.responder.tennineone.architecture.database.entity.common.enums.MemberType
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.TransientValue
import com.esri.responder.tennineone.architecture.network.arcgis.createLocalLayerObjectId
import com.esri.responder.tennineone.architecture.network.backgroundService.ResponderServiceReceiver
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.esri.responder.tennineone.common.system.SystemUtils
import com.esri.responder.tennineone.common.util.getAllMessagesByConversationKey
import com.esri.responder.tennineone.common.util.getConversationKey
import com.esri.responder.tennineone.common.util.searchMembersByName
import com.esri.responder.tennineone.common.util.searchTeamsByName
import com.esri.responder.tennineone.common.util.selfMember
import com.esri.responder.tennineone.common.util.toDefaultPresence
import com.esri.responder.tennineone.common.util.toLocalAttachment
import com.esri.responder.tennineone.common.util.toLocation
import com.esri.responder.tennineone.common.util.toTeamInfo
import com.esri.responder.tennineone.common.util.toTeamInfos
import com.esri.responder.tennineone.common.view.recyclerView.MembersAndTeamsAdapter
import java.io.File
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * A null conversationKey, chatMemberUserNames and teamInfoSet together mean a new conversation.
 * Non-null values name the participants of an existing one. db is read synchronously from the
 * action handlers.
 */
class ChatConversationModel(
    internal val missionId: String,
    internal val conversationKey: String?,
    private val chatMemberUserNames: Set<String>?,
    private val teamInfoSet: Set<TeamInfo>?,
    internal val db: ResponderDatabaseMediator,
    sessionInfoRepository: ResponderSessionInfoRepository,
    private val responderServiceReceiver: ResponderServiceReceiver,
    private val network: ResponderNetworkMediator
) : MviModel<ChatConversationModel.ViewState, ChatConversationIntent.Action> {
    /**
     * Immutable snapshot sent to the view. TransientValue fields carry one-shot events such as a
     * search add, a navigation action or an error. chatTeams and chatMembers hold participants
     * found in the roster. nonTeams and nonMembers hold requested participants that the roster
     * lacks.
     */
    data class ViewState(
        val selfUser: Member,
        val allTeamsAndMembers: MissionTeamsAndMembers,
        val filteredResult: MissionTeamsAndMembers? = null,
        val searchAddResult: TransientValue<SearchResult> = TransientValue(),
        val chatTeams: List<Team> = emptyList(),
        val chatMembers: List<Member> = emptyList(),
        val nonMembers: List<String> = emptyList(),
        val nonTeams: List<TeamInfo> = emptyList(),
        val chatItems: List<Message> = emptyList(),
        val action: ChatConversationIntent.Action? = null,
        val transientAction: TransientValue<ChatConversationIntent.Action> = TransientValue(),
        val isSending: Boolean = false,
        val error: TransientValue<Error> = TransientValue()
    ) : MviModel.ViewState

    /**
     * Must be set before the delegated properties below, because their initializers use it to
     * exclude the user from the roster and to build the view state.
     */
    internal val selfUser = selfMember(sessionInfoRepository)

    //NULL when creating a NEW conversation
    private val allExistingChatParticipantUserNames = with(mutableSetOf<String>()) {
        // Unions the directly named users with every member of every given team. For example,
        // names {a, b} and one team with members {b, c} give {a, b, c}. An empty result becomes
        // null.
        chatMemberUserNames?.also { addAll(it) }
        teamInfoSet?.also { teams -> teams.forEach { this.addAll(it.members) } }
        if (this.isNotEmpty()) this else null
    }

    //ViewState Observables
    internal var missionTeamsAndMembers: MissionTeamsAndMembers by MissionTeamsAndMembersObserver(
        initializeMissionTeamsAndMembers(), this
    )
    /**
     * Assigned by the FilterByName and ClearFilter actions; reduceFilter is given its current
     * value when participants change.
     */
    internal var filter: String by FilterObserver("", this)
    /**
     * Declared after missionTeamsAndMembers because initializeViewState copies that value into
     * allTeamsAndMembers.
     */
    internal var viewState: ViewState by ViewStateObserver(initializeViewState(), this)

    override var parentJob: ParentJob = ParentJob()

    /**
     * Starts from the initial viewState, so it must be declared after that property.
     */
    override val viewStateStream: MutableStateFlow<ViewState> = MutableStateFlow(viewState)

    override fun observeActions(flow: Flow<ChatConversationIntent.Action>) {
        // Hides notifications for this conversation while actions are handled. The completion
        // handler below shows them again once the collecting job ends, whether it ends normally or
        // by cancellation.
        toggleNotificationFilter(true)
        // Upstream work runs on the MVI dispatcher. handleAction, and so every viewState write it
        // makes, runs in the UI scope.
        flow
            .flowOn(CoroutineDispatchers.MVI)
            .onEach { handleAction(it) }
            .launchIn(parentJob.scope(CoroutineDispatchers.UI))
            .invokeOnCompletion { toggleNotificationFilter(false) }

        // The roster observer runs on the computation scope and the message observer on the UI
        // scope. Both are children of parentJob, so they stop with it.
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch { observeComputationActions(this@ChatConversationModel) }
        parentJob.scope(CoroutineDispatchers.UI).launch {
            observeUiActions(this@ChatConversationModel)
        }
    }

    /**
     * The when covers every action type. FilterByName and ClearFilter only set filter.
     * SendChatAgain resends a stored message as it is, without building a new one.
     */
    private fun handleAction(action: ChatConversationIntent.Action) {
        when (action) {
            is ChatConversationIntent.Action.AddParticipant -> addParticipant(action)
            is ChatConversationIntent.Action.RemoveParticipant -> removeParticipant(action)
            is ChatConversationIntent.Action.UpdateParticipants -> updateParticipants(action)
            is ChatConversationIntent.Action.FilterByName -> filter = action.searchTerm
            is ChatConversationIntent.Action.SendChat -> createAndSendChat(action)
            is ChatConversationIntent.Action.SendChatAgain -> sendChat(action.message)
            is ChatConversationIntent.Action.ShowChatPreview -> showChatPreview(action)
            is ChatConversationIntent.Action.ShowSelectView -> showSelectView(action)
            is ChatConversationIntent.Action.CreateSketch -> showCreateSketch(action)
            is ChatConversationIntent.Action.ShowFullChatView -> showFullChatView(action)
            ChatConversationIntent.Action.ClearFilter -> filter = ""
        }
    }

    /**
     * Publishes the current viewState on the UI dispatcher.
     */
    internal fun sendViewState() {
        viewStateStream.emitWithContext(viewState, CoroutineDispatchers.UI)
    }
    //<editor-fold desc="UI Actions">
    //no chatItems are created here
    private fun createAndSendChat(action: ChatConversationIntent.Action.SendChat) {
        // Marks sending before the database writes, so the view shows progress at once.
        viewState = viewState.copy(isSending = true)

        val attachmentList = action.localFilePaths.map {
            File(it).toLocalAttachment(missionId = missionId)
        }
        // Attachments are stored before the message, which refers to them only by their unsourced
        // ids.
        db.attachmentDao.insertOrReplace(attachmentList)
        val now = Instant.now()

        // With no conversationKey, the key is built from the self user and the current
        // participants, so the first message of a new conversation carries the key for exactly who
        // is selected now.
        val message = Message(
            id = createLocalLayerObjectId(null),
            missionId = missionId,
            messageId = UUID.randomUUID().toString().lowercase(Locale.getDefault()),
            senderMemberType = MemberType.RESPONDER,
            messageType = Message.MessageType.CHAT,
            senderUserName = selfUser.userName,
            messageUserNames = viewState.chatMembers.map { it.userName }.toSet(),
            messageTeamInfo = toTeamInfos(viewState.chatTeams),
            timeStamp = now,
            chatText = action.message,
            chatConversationKey = conversationKey ?: getNewChatConversationKey(),
            geomessageTitle = null,
            geomessageComments = null,
            geomessageSketchJson = null,
            geomessageType = null,
            geomessageColor = null,
            // default stale time
            staleTime = Instant.ofEpochMilli(2384424000000L),
            creatorUsername = selfUser.userName,
            lastEditedDate = now,
            lastEditedUserName = selfUser.userName,
            createdDate = now,
            location = SystemUtils.locationTool.lastKnownLocation?.toLocation()
                ?: com.esri.responder.tennineone.architecture.database.entity.common.Location(
                    0.0,
                    0.0,
                    source = "No Known Location"
                ),
            attachments = attachmentList.map { Attachment.getUnSourcedId(it) }.toSet(),
            // a new chat: not on the server until sent
            isMessageStoredOnServer = false,
            isAttachmentStoredOnServer = attachmentList.isEmpty()
        )
        // sendChat sets isSending again, which is harmless since it is already true.
        sendChat(message)
    }

    /**
     * Also used by SendChatAgain. Any exception from the network call is caught by runCatching and
     * discarded, so the view state update below happens whether or not the send succeeded.
     */
    private fun sendChat(message: Message) {
        viewState = viewState.copy(isSending = true)
        // The send runs on the NETWORK scope. The view state is then updated on the UI scope.
        parentJob.scope(CoroutineDispatchers.NETWORK).launch {
            runCatching {
                network.sendMessage(message)
            }
            parentJob.scope(CoroutineDispatchers.UI).launch {
                // After the first send from a preview or select screen, the action switches to the
                // full chat view with the current participants. If the full chat view is already
                // showing, only isSending is cleared.
                viewState = if (viewState.action !is ChatConversationIntent.Action.ShowFullChatView) {
                    viewState.copy(action = ChatConversationIntent.Action.ShowFullChatView(missionId, viewState.chatTeams, viewState.chatMembers), isSending = false)
                } else viewState.copy(isSending = false)
            }
        }
    }

    /**
     * Team, member and search term are each handled if present, so one action can add several
     * participants. Each addition runs reduceFilter, so the new participant drops out of
     * filteredResult.
     */
    private fun addParticipant(action: ChatConversationIntent.Action.AddParticipant) {
        val allTeams = missionTeamsAndMembers.teamStates.map { it.team }
        val allMembers = missionTeamsAndMembers.memberStates.map { it.member }

        action.team?.also { team ->
            if (!viewState.chatTeams.contains(team)) {
                viewState = viewState.copy(
                    searchAddResult = TransientValue(TransientValue.Type.SingleRetrieval, SearchResult(team = team)),
                    chatTeams = viewState.chatTeams + team
                ).reduceFilter(filter)
            }
        }

        action.member?.also { member ->
            if (!viewState.chatMembers.contains(member)) {
                viewState = viewState.copy(
                    searchAddResult = TransientValue(TransientValue.Type.SingleRetrieval, SearchResult(member = member)),
                    chatMembers = viewState.chatMembers + member
                ).reduceFilter(filter)
            }
        }

        // Only participants not yet in the chat are searched, and only the first match is used. A
        // team match wins over a member match: if the term matches both a team and a member, only
        // the team is added and the member stays available.
        action.searchTerm?.also { searchTerm ->
            val teamMatch = allTeams.minus(viewState.chatTeams).searchTeamsByName(searchTerm).firstOrNull()
            val memberMatch = allMembers.minus(viewState.chatMembers).searchMembersByName(searchTerm).firstOrNull()

            if (teamMatch != null) {
                viewState = viewState.copy(
                    searchAddResult = TransientValue(TransientValue.Type.SingleRetrieval, SearchResult(team = teamMatch)),
                    chatTeams = viewState.chatTeams + teamMatch
                ).reduceFilter(filter)
            } else if (memberMatch != null) {
                viewState = viewState.copy(
                    searchAddResult = TransientValue(TransientValue.Type.SingleRetrieval, SearchResult(member = memberMatch)),
                    chatMembers = viewState.chatMembers + memberMatch
                ).reduceFilter(filter)
            }
        }
    }

    /**
     * Removing a participant that is not present leaves the lists unchanged, but the action is
     * still emitted as a one-shot transientAction.
     */
    private fun removeParticipant(action: ChatConversationIntent.Action.RemoveParticipant) {
        action.team?.also { team ->
            viewState = viewState
                .copy(
                    chatTeams = viewState.chatTeams - team,
                    transientAction = TransientValue(TransientValue.Type.SingleRetrieval, action)
                )
                .reduceFilter(filter)
        }
        action.member?.also { member ->
            viewState = viewState
                .copy(
                    chatMembers = viewState.chatMembers - member,
                    transientAction = TransientValue(TransientValue.Type.SingleRetrieval, action)
                )
                .reduceFilter(filter)
        }
    }

    /**
     * Replaces the participants with those found in the database. Names or team ids that are
     * missing there are dropped. The local conversationKey is computed from the action's
     * participants, not from the property, and the loaded messages for it are shown in a preview.
     */
    private fun updateParticipants(action: ChatConversationIntent.Action.UpdateParticipants) {
        val teamIds = action.teamInfos.map { it.id }.toSet()
        val existingTeams = db.teamDao.getByIds(teamIds)
        val existingMembers = db.memberDao.getByIds(action.memberUserNames.toSet())
        val conversationKey = getConversationKey(selfUser.userName, action.memberUserNames.toSet(), action.teamInfos.toSet())
        val messages = db.messageDao.getAllMessagesByConversationKey(missionId, conversationKey)

        viewState = viewState.copy(
            allTeamsAndMembers = missionTeamsAndMembers,
            chatTeams = existingTeams,
            chatMembers = existingMembers,
            chatItems = messages.toList(),
            action = ChatConversationIntent.Action.ShowChatPreview(true)
        )
    }

    /**
     * Reloads the messages each time. A new conversation uses the key of the currently selected
     * participants, so the preview changes as participants change.
     */
    private fun showChatPreview(action: ChatConversationIntent.Action.ShowChatPreview) {
        val messages = db.messageDao
            .getAllMessagesByConversationKey(missionId, conversationKey ?: getNewChatConversationKey())
            .toList()

        viewState = viewState.copy(
            chatItems = messages,
            action = action
        )
    }

    /**
     * The incoming action's fields are not used. The event is rebuilt from this model's mission
     * and current participants.
     */
    private fun showSelectView(action: ChatConversationIntent.Action.ShowSelectView) {
        viewState = viewState.copy(
            transientAction = TransientValue(
                TransientValue.Type.SingleRetrieval,
                ChatConversationIntent.Action.ShowSelectView(missionId,viewState.chatTeams, viewState.chatMembers)
            )
        )
    }

    /**
     * Completes the sketch request with what the sketch screen needs to build a message: the
     * mission, the conversation key (derived from the current participants when the conversation
     * is new) and the recipient names.
     */
    private fun showCreateSketch(action: ChatConversationIntent.Action.CreateSketch) {
        viewState = viewState.copy(
            transientAction = TransientValue(
                TransientValue.Type.SingleRetrieval,
                ChatConversationIntent.Action.CreateSketch(
                    isCreatePoint = action.isCreatePoint,
                    message = action.message,
                    localFilePaths = action.localFilePaths,
                    missionId = missionId,
                    conversationKey = conversationKey ?: getNewChatConversationKey(),
                    messageUserNames = viewState.chatMembers.map { it.userName }.toSet(),
                    messageTeamInfo = toTeamInfos(viewState.chatTeams)
                )
            )
        )
    }

    /**
     * Only sets the persistent action. It is also chosen automatically after a send.
     */
    private fun showFullChatView(action: ChatConversationIntent.Action.ShowFullChatView) {
        viewState = viewState.copy(action = action)
    }

    //</editor-fold>

    //<editor-fold desc="Computation Actions">
    private fun ViewState.reduceChatParticipants(): ViewState {
        // Previous non-participants are included, so a participant missing earlier is picked up
        // when it reaches the roster.
        val teamIds = chatTeams.map { it.id } + nonTeams.map { it.id }
        val memberIds = chatMembers.map { it.userName } + nonMembers
        val allTeams = allTeamsAndMembers.teamStates
            .filter { teamIds.contains(it.team.id) }
        val allMembers = allTeamsAndMembers.memberStates
            .filter { memberIds.contains(it.member.userName) }

        val nonTeams = teamInfoSet?.filterNot {
            allTeams.map { t -> t.team.id }.contains(it.id)
        } ?: emptyList()
        val nonMembers = chatMemberUserNames?.filterNot {
            allMembers.map { m -> m.member.userName }.contains(it)
        } ?: emptyList()

        return copy(
            chatTeams = allTeams.map { it.team },
            chatMembers = allMembers.map { it.member },
            nonMembers = nonMembers,
            nonTeams = nonTeams
        )
    }

    /**
     * Searches the model's missionTeamsAndMembers, not the state's allTeamsAndMembers, and leaves
     * out current participants, so the results only offer teams and members that can still be
     * added.
     */
    private fun ViewState.reduceFilter(searchTerm: String): ViewState {
        val filteredTeams = missionTeamsAndMembers.teamStates
            .map { it.team }
            .minus(chatTeams)
            .searchTeamsByName(searchTerm)
            .toTeamStates()
        val filteredMembers = missionTeamsAndMembers.memberStates
            .map { it.member }
            .minus(chatMembers)
            .searchMembersByName(searchTerm)
            .toMemberStates()
        return copy(filteredResult = MissionTeamsAndMembers(filteredTeams, filteredMembers))
    }

    /**
     * These internal wrappers let code outside the class reach the private reducers.
     */
    internal fun reduceChatParticipants(viewState: ViewState) = viewState.reduceChatParticipants()

    internal fun reduceFilter(viewState: ViewState, searchTerm: String) = viewState.reduceFilter(searchTerm)

    internal fun reduceMessages(viewState: ViewState, messages: List<Message>) = viewState.reduceMessages(messages)

    /**
     * When any message is unread, those messages are written back as read and the state is
     * returned unchanged. chatItems is replaced only when a list with no unread messages is
     * reduced.
     */
    private fun ViewState.reduceMessages(messages: List<Message>): ViewState {
        val unreads = messages.filter { it.isUnread }
        return if (unreads.isEmpty()) copy(chatItems = messages) else {
            db.messageDao.insertOrReplace(unreads.map { it.copy(isUnread = false) })
            this
        }
    }

    //</editor-fold>

    // <editor-fold desc="Observables">
    // The live roster and message streams of the mission, started with the actions
    private suspend fun observeComputationActions(model: ChatConversationModel) = TeamsAndMembersObserver(model).observe()

    private suspend fun observeUiActions(model: ChatConversationModel) = MessagesObserver(model).observe()

    /**
     * Uses the overload that takes the team list, because the other toMemberStates reads
     * missionTeamsAndMembers, which this initializer is still producing. The self user is removed
     * from the member list.
     */
    private fun initializeMissionTeamsAndMembers(): MissionTeamsAndMembers {
        val allMissionTeams = db.teamDao.getAllByMissionId(missionId)
        val allMissionMembers = db.memberDao.getAllByMissionId(missionId) - selfUser

        return MissionTeamsAndMembers(allMissionTeams.toTeamStates(), allMissionMembers.toMemberStates(allMissionTeams))
    }

    /**
     * For an existing conversation, participants are loaded from the mission's teams and members.
     * Requested ones not found go into nonTeams or nonMembers, and the screen opens in full chat
     * view. Stored messages are loaded only when conversationKey is non-null. A new conversation
     * starts with an empty selection and no action.
     */
    private fun initializeViewState() = allExistingChatParticipantUserNames?.let {
        val existingChatTeams = teamInfoSet?.let { set ->
            db.teamDao.getAllByMissionId(missionId).filter { set.map { team -> team.id }.contains(it.id) }
        } ?: emptyList()
        val existingChatMembers = chatMemberUserNames?.let { set -> db.memberDao.getAllByMissionId(missionId).filter { set.contains(it.userName) } } ?: emptyList()
        val nonTeams = teamInfoSet?.filterNot { set -> existingChatTeams.map { it.id }.contains(set.id) } ?: emptyList()
        val nonMembers = chatMemberUserNames?.filterNot { set -> existingChatMembers.map { it.userName }.contains(set) } ?: emptyList()

        val chatItems = conversationKey
            ?.let { db.messageDao.getAllMessagesByConversationKey(missionId, it) }
            .orEmpty()
            .toList()

        val action = ChatConversationIntent.Action.ShowFullChatView(missionId, existingChatTeams, existingChatMembers)
        ViewState(
            selfUser = selfUser,
            allTeamsAndMembers = missionTeamsAndMembers,
            chatTeams = existingChatTeams,
            chatMembers = existingChatMembers,
            nonMembers = nonMembers,
            nonTeams = nonTeams,
            chatItems = chatItems,
            action = action
        )
    } ?: ViewState(
        selfUser = selfUser,
        allTeamsAndMembers = missionTeamsAndMembers
    )
    // </editor-fold>

    // <editor-fold desc="Non-Intent Actions">
    internal fun getNewChatConversationKey(): String {
        val receipts = viewState.chatMembers.map { it.userName }.toSet()
        val teams = viewState.chatTeams.map { it.toTeamInfo() }.toSet()
        return getConversationKey(selfUser.userName, receipts, teams)
    }

    /**
     * Reads, edits and writes back the receiver's notification state. For a new conversation (null
     * key) the filter set is written back unchanged.
     */
    private fun toggleNotificationFilter(isEnabled: Boolean) {
        val currentState = responderServiceReceiver.notificationState
        val filters = currentState.conversationKeyHideFilters.toMutableSet()

        if (isEnabled) {
            conversationKey?.also { filters.add(it) }
        } else {
            conversationKey?.also { filters.remove(it) }
        }

        responderServiceReceiver.setNotificationState(currentState.copy(
            conversationKeyHideFilters = filters
        ))
    }

    //given a set of existing teams, create their TeamStates
    private fun Collection<Team>.toTeamStates() = this.map { MembersAndTeamsAdapter.TeamState(it) }

    /**
     * Internal access to the private converters for code outside the class.
     */
    internal fun toTeamStates(teams: Collection<Team>) = teams.toTeamStates()

    internal fun toMemberStates(members: Collection<Member>) = members.toMemberStates()

    //given a set of existing members, create their MemberStates
    private fun Collection<Member>.toMemberStates() = this.map {
        // Team names come from the current missionTeamsAndMembers. Each member gets the title of
        // every team whose member list contains the member's user name.
        MembersAndTeamsAdapter.MemberState(
            member = it,
            teamNames = missionTeamsAndMembers.teamStates.filter { teamState -> teamState.team.members.contains(it.userName) }.map { t -> t.team.title },
            presence = it.toDefaultPresence()
        )
    }

    /**
     * Same as above, but matches against the teams passed in, for use before
     * missionTeamsAndMembers exists.
     */
    private fun Collection<Member>.toMemberStates(teams: List<Team>) = this.map {
        MembersAndTeamsAdapter.MemberState(
            member = it,
            teamNames = teams.filter { t -> t.members.contains(it.userName) }.map { t -> t.title },
            presence = it.toDefaultPresence()
        )
    }

    /**
     * The mission roster in adapter form, used both as the full list and as the filtered result.
     */
    data class MissionTeamsAndMembers(
        val teamStates: List<MembersAndTeamsAdapter.TeamState> = emptyList(),
        val memberStates: List<MembersAndTeamsAdapter.MemberState> = emptyList()
    )

    /**
     * At most one of team or member is set per search add event.
     */
    data class SearchResult(
        val team: Team? = null,
        val member: Member? = null
    )
}
