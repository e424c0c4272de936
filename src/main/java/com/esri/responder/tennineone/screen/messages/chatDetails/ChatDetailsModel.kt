/*
 * Holds the state of a chat-details screen that lists the teams and members of a chat, and keeps
 * that state in step with database and network updates. Team and member states are first read from
 * the DAOs while the object is built. observeActions then starts collectors for intent actions,
 * mission members, teams and presence updates. Each assignment to allTeamStates or allMemberStates
 * runs reduceViewState to re-apply the current filter, and each assignment to viewState pushes it
 * to viewStateStream.
 */
package com.esri.responder.tennineone.screen.messages.chatDetails

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.common.TeamInfo
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.TransientValue
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.util.selfMember
import com.esri.responder.tennineone.common.util.toDefaultPresence
import com.esri.responder.tennineone.common.util.searchMemberStatesByTeam
import com.esri.responder.tennineone.common.view.recyclerView.MembersAndTeamsAdapter.MemberState
import com.esri.responder.tennineone.common.view.recyclerView.MembersAndTeamsAdapter.TeamState
import kotlin.properties.Delegates
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class ChatDetailsModel(
    private val missionId: String,
    private val userNames: Set<String>,
    private val teamInfos: Set<TeamInfo>,
    private val db: ResponderDatabaseMediator,
    private val sessionDb: ResponderSessionInfoRepository,
    private val network : ResponderNetworkMediator,
) : MviModel<ChatDetailsModel.ViewState, ChatDetailsIntent.Action> {

    /**
     * The signed-in member, removed from every member list so the user never sees themselves.
     */
    private val selfUser: Member = sessionDb.selfMember()

    /**
     * This must be declared before allMemberStates, because toMemberStates reads allTeamStates to
     * build each member's team titles. Any reassignment re-runs reduceViewState.
     */
    private var allTeamStates by Delegates.observable(
        toTeamStates(db.teamDao.getByIds(teamInfos.map { it.id }.toSet()))
    ) { _, _, _ -> reduceViewState() }

    /**
     * Starts from the named users plus every member of the given teams, minus self, with default
     * presences from toDefaultPresence until network updates arrive.
     */
    private var allMemberStates by Delegates.observable(
        toMemberStates(
            db.memberDao.getByIds(userNames + teamInfos.flatMap { it.members }.toSet()) - selfUser
        )
    ) { _, _, _ -> reduceViewState() }

    /**
     * The initial view shows all teams but only members whose userName is in userNames, so
     * team-only members stay hidden until a team filter is chosen.
     */
    private var viewState by Delegates.observable(
        ViewState(
            allTeamStates,
            allMemberStates.filter { userNames.contains(it.member.userName) }
        )
    ) { _, _, _ -> sendViewState() }

    override var parentJob: ParentJob = ParentJob()
    /**
     * Seeded with the initial viewState so collectors get a value before any update.
     */
    override val viewStateStream: MutableStateFlow<ViewState> = MutableStateFlow(viewState)

    override fun observeActions(flow: Flow<ChatDetailsIntent.Action>) {
        // Action observer. Actions from Intent feed here.
        flow.flowOn(CoroutineDispatchers.MVI)
            .onEach { action -> handleAction(action) }
            .launchIn(parentJob.scope(CoroutineDispatchers.UI))

        // Data observers
        parentJob.scope(CoroutineDispatchers.UI).launch {
            // Rebuilds member states from mission members, filtered by the same name set used at
            // construction. keepPresences copies presences already received, so they are not reset
            // to defaults on each database emission.
            db.memberDao.getAllByMissionIdObservable(missionId).collect { members ->
                allMemberStates = (members
                    .filter { (userNames + teamInfos.flatMap { info -> info.members }.toSet()).contains(it.userName) }
                        - selfUser)
                    .let { keepPresences(toMemberStates(it)) }
            }
        }

        parentJob.scope(CoroutineDispatchers.UI).launch {
            // Member states are rebuilt after each team change so their team-title lists match the
            // new membership.
            db.teamDao.getByIdsObservable(teamInfos.map { it.id }.toSet()).collect { teams ->
                allTeamStates = toTeamStates(teams)
                // This second assignment runs reduceViewState again, this time with updated
                // titles.
                allMemberStates = keepPresences(toMemberStates(allMemberStates.map { it.member }))
            }
        }

        parentJob.scope(CoroutineDispatchers.UI).launch {
            // Merges each presence batch into the current member states, which in turn refreshes
            // the view through the observable.
            network.missionMemberPresence.collect { presences ->
                allMemberStates = updateMemberPresences(presences.toList())
            }
        }
    }

    private fun sendViewState() {
        viewStateStream.emitWithContext(viewState, CoroutineDispatchers.UI)
    }

    private fun handleAction(action: ChatDetailsIntent.Action) {
        when (action) {
            is ChatDetailsIntent.Action.ClearFilter -> clearFilter(action)
            is ChatDetailsIntent.Action.ViewTeamMembers -> {
                // Works as a toggle: while any team filter is active, tapping a team clears the
                // filter instead of switching to the new team.
                if (viewState.action is ChatDetailsIntent.Action.ViewTeamMembers) {
                    clearFilter(ChatDetailsIntent.Action.ClearFilter())
                } else filterByTeam(action)
            }
            is ChatDetailsIntent.Action.ViewMemberDetails -> {
                // The SingleRetrieval transient lets the view act on the member-details request
                // once without it lingering in later states.
                viewState = viewState.copy(
                    transientAction = TransientValue(
                        TransientValue.Type.SingleRetrieval, action
                    )
                )
            }
        }
    }

    /**
     * Shows only the chosen team, and searches all member states, including team-only members,
     * rather than just the named users.
     */
    private fun filterByTeam(action: ChatDetailsIntent.Action.ViewTeamMembers) {
        viewState = viewState.copy(
            teams = listOf(action.team.toTeamState()),
            members = searchMemberStatesByTeam(allMemberStates, action.team),
            action = action
        )
    }

    private fun clearFilter(action: ChatDetailsIntent.Action.ClearFilter) {
        viewState = viewState.copy(
            teams = allTeamStates,
            members = allMemberStates.filter { userNames.contains(it.member.userName) },
            action = action
        )
    }

    /**
     * Team titles come from every known team whose member list holds the userName; for example, a
     * member in teams titled A and B gets ["A", "B"].
     */
    private fun toMemberStates(members: List<Member>): List<MemberState> =
        members.map { member ->
            MemberState(
                member,
                allTeamStates.filter { it.team.members.contains(member.userName) }.map { it.team.title },
                member.toDefaultPresence()
            )
        }

    private fun Team.toTeamState(): TeamState = TeamState(this)

    private fun toTeamStates(teams: List<Team>): List<TeamState> =
        teams.map { TeamState(it) }

    // Replaces each member's presence with the matching one from the latest update, if any
    private fun updateMemberPresences(presences: List<MemberPresence>): List<MemberState> =
        allMemberStates.map { state ->
            presences.firstOrNull { it.memberUserName == state.member.userName }
                ?.let { state.copy(presence = it) }
                ?: state
        }

    // Carries each member's current presence over to freshly built states
    private fun keepPresences(states: List<MemberState>): List<MemberState> =
        states.map { state ->
            allMemberStates.firstOrNull { it.member.userName == state.member.userName }
                ?.let { state.copy(presence = it.presence) }
                ?: state
        }

    // Re-applies the current filter after the underlying teams or members changed
    private fun reduceViewState() {
        // Any other action type leaves the view unchanged, since handleAction only stores
        // ClearFilter or ViewTeamMembers in action.
        when (val action = viewState.action) {
            null, is ChatDetailsIntent.Action.ClearFilter -> {
                viewState = viewState.copy(
                    teams = allTeamStates,
                    members = allMemberStates.filter { userNames.contains(it.member.userName) }
                )
            }
            is ChatDetailsIntent.Action.ViewTeamMembers -> {
                // filterByTeam always leaves exactly one team in the view, so first() has an
                // element. If no equal state remains in allTeamStates, the filter is dropped and
                // the full view is restored as if ClearFilter had been sent.
                viewState = if (allTeamStates.contains(viewState.teams.first())) {
                    viewState.copy(
                        members = searchMemberStatesByTeam(allMemberStates, action.team)
                    )
                } else {
                    viewState.copy(
                        teams = allTeamStates,
                        members = allMemberStates.filter { userNames.contains(it.member.userName) },
                        action = ChatDetailsIntent.Action.ClearFilter()
                    )
                }
            }
            else -> Unit
        }
    }

    /**
     * action keeps the active filter for reduceViewState to re-apply. transientAction and error
     * carry one-off events.
     */
    data class ViewState(
        val teams: List<TeamState>,
        val members: List<MemberState>,
        val action: ChatDetailsIntent.Action? = null,
        val transientAction: TransientValue<ChatDetailsIntent.Action> = TransientValue(),
        val error: TransientValue<Error> = TransientValue()
    ) : MviModel.ViewState

}
