/*
 * Tracks which teams and members of one mission are selected, plus a name-filtered view of them.
 * The first state is read synchronously from the database when the model is built. Teams are
 * preselected from teamInfoSet and members from chatMemberUserNames, and the self user is left
 * out. observeActions starts two coroutines: one sends view actions to the handlers, and one
 * rebuilds the lists from the observable team and member tables while keeping the current
 * selections. Each assignment to viewState is pushed to viewStateStream, and reduceFilter keeps
 * filteredResult a subset of teamsAndMembers so that toggled flags show in both lists.
 */
package com.esri.responder.tennineone.screen.teamsAndMembers

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.common.TeamInfo
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.TransientValue
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.esri.responder.tennineone.common.util.searchMembersByName
import com.esri.responder.tennineone.common.util.searchTeamsByName
import com.esri.responder.tennineone.common.util.selfMember
import com.esri.responder.tennineone.common.util.toDefaultPresence
import com.esri.responder.tennineone.common.view.recyclerView.MembersAndTeamsAdapter.MemberState
import com.esri.responder.tennineone.common.view.recyclerView.MembersAndTeamsAdapter.TeamState
import com.esri.responder.tennineone.screen.teamsAndMembers.TeamsAndMembersSelectIntent.Action
import kotlin.properties.Delegates
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class TeamsAndMembersSelectModel(
    private val missionId: String,
    private val teamInfoSet: Set<TeamInfo>,
    private val chatMemberUserNames: Set<String>,
    private val db: ResponderDatabaseMediator,
    sessionInfoRepository: ResponderSessionInfoRepository
) : MviModel<TeamsAndMembersSelectModel.ViewState, Action> {

    /**
     * Taken out with minus both at startup and on every database update, so the current user never
     * shows up as a selectable member; the match depends on Member equality.
     */
    private val selfUser = sessionInfoRepository.selfMember()

    /**
     * The observable delegate calls sendViewState on every assignment, so handlers only assign a
     * new state. The initial value emits nothing; viewStateStream is seeded with it instead.
     */
    private var viewState: ViewState by Delegates.observable(
        initializeViewState(),
        { _, _, _ -> sendViewState() }
    )

    override var parentJob: ParentJob = ParentJob()

    /**
     * Declared after viewState, so the initial state already exists when the flow is created.
     */
    override val viewStateStream: MutableStateFlow<ViewState> = MutableStateFlow(viewState)

    override fun observeActions(flow: Flow<Action>) {

        // flowOn affects only the upstream action flow; handleAction itself runs in the UI scope
        // that launchIn collects in.
        flow.flowOn(CoroutineDispatchers.MVI)
            .onEach { action -> handleAction(action) }
            .launchIn(parentJob.scope(CoroutineDispatchers.UI))

        parentJob.scope(CoroutineDispatchers.UI).launch {
            // combine emits once both tables have emitted, then again whenever either changes.
            // reduce carries selections over by team id and member userName. Rows gone from the
            // database drop out, and new rows start unselected.
            combine(
                db.teamDao.getAllByMissionIdObservable(missionId),
                db.memberDao.getAllByMissionIdObservable(missionId)
            ) { teamsList, membersList -> teamsList to membersList }.collect { (teams, members) ->
                viewState = viewState.reduce(
                    allTeams = teams,
                    allMembers = members.minus(selfUser)
                )
            }
        }
    }

    private fun sendViewState() = emitWithContext(
        viewStateStream,
        viewState,
        CoroutineDispatchers.UI
    )

    private fun handleAction(action: Action) {
        when (action) {
            is Action.FilterByName -> filterByName(action.searchTerm)
            is Action.SelectTeam -> addOrRemoveTeam(action.team)
            is Action.SelectMember -> addOrRemoveMember(action.member)
            is Action.Done -> doneSelection()
        }
    }

    /**
     * Runs during construction, before observeActions. The database queries here are blocking
     * calls rather than the observable ones. filteredResult starts equal to the full selection
     * because no search has been applied yet.
     */
    private fun initializeViewState(): ViewState {
        val allTeams = db.teamDao.getAllByMissionId(missionId)
        val allMembers = db.memberDao.getAllByMissionId(missionId).minus(selfUser)
        val defaultSelectedTeamIds = teamInfoSet.map { it.id }
        val teams = allTeams.toTeamSelections(defaultSelectedTeamIds)
        val members = allMembers.toMemberSelections(
            chatMemberUserNames.toList(),
            allTeams
        )
        val teamsAndMembers = TeamsAndMembersSelection(teams, members)

        return ViewState(
            selfUser = selfUser,
            teamsAndMembers = teamsAndMembers,
            filteredResult = teamsAndMembers
        )
    }

    /**
     * Searches the full lists rather than the current filtered ones, so a shorter or cleared term
     * widens the result again. Matches are mapped back by id and userName to the existing
     * TeamState and MemberState entries, which keeps their isSelected flags.
     */
    private fun filterByName(searchTerm: String) {
        val allTeams = viewState.teamsAndMembers.teams
        val allMembers = viewState.teamsAndMembers.members

        val teams = searchTeamsByName(
            allTeams.map { it.team },
            searchTerm
        )
        val teamIds = teams.map { it.id }

        val members = searchMembersByName(
            allMembers.map { it.member },
            searchTerm
        )
        val memberUserNames = members.map { it.userName }

        val filteredResult = TeamsAndMembersSelection(
            allTeams.filter { teamIds.contains(it.team.id) },
            allMembers.filter { memberUserNames.contains(it.member.userName) }
        )

        viewState = viewState.copy(filteredResult = filteredResult)
    }

    /**
     * Flips isSelected only on the team with a matching id; the other entries are reused
     * unchanged.
     */
    private fun addOrRemoveTeam(team: Team) {
        val teams = viewState.teamsAndMembers.teams.map { selectedTeam ->
            if (selectedTeam.team.id == team.id) {
                selectedTeam.copy(isSelected = !selectedTeam.isSelected)
            } else {
                selectedTeam
            }
        }

        val teamsAndMembers = TeamsAndMembersSelection(teams, viewState.teamsAndMembers.members)
        val transientAction = Action.SelectTeam(team)
        // The SelectTeam transient uses SingleRetrieval so the view can react to the toggle once.
        // reduceFilter then copies the new flag into filteredResult. For example, a visible
        // unselected team t1 becomes selected in both lists.
        viewState = viewState.copy(
            teamsAndMembers = teamsAndMembers,
            transientAction = TransientValue(TransientValue.Type.SingleRetrieval, transientAction)
        ).reduceFilter()
    }

    /**
     * Same as addOrRemoveTeam, but members are matched by userName instead of id.
     */
    private fun addOrRemoveMember(member: Member) {
        val members = viewState.teamsAndMembers.members.map { selectedMember ->
            if (selectedMember.member.userName == member.userName) {
                selectedMember.copy(isSelected = !selectedMember.isSelected)
            } else {
                selectedMember
            }
        }

        val teamsAndMembers = TeamsAndMembersSelection(viewState.teamsAndMembers.teams, members)
        val transientAction = Action.SelectMember(member)
        viewState = viewState.copy(
            teamsAndMembers = teamsAndMembers,
            transientAction = TransientValue(TransientValue.Type.SingleRetrieval, transientAction)
        ).reduceFilter()
    }

    /**
     * Reads from the full lists, not filteredResult, so selections hidden by the current search
     * are still returned with Done.
     */
    private fun doneSelection() {
        val selectedTeams = viewState.teamsAndMembers.teams
            .filter { it.isSelected }
            .map { it.team }
        val selectedMembers = viewState.teamsAndMembers.members
            .filter { it.isSelected }
            .map { it.member }
        val transientAction = Action.Done(selectedTeams, selectedMembers)
        viewState = viewState.copy(
            transientAction = TransientValue(TransientValue.Type.SingleRetrieval, transientAction)
        )
    }

    /**
     * Records the selected ids and userNames before the lists are replaced. For example, with team
     * "a" selected and the database now returning teams a and b, "a" stays selected and "b" starts
     * unselected.
     */
    private fun ViewState.reduce(
        allTeams: List<Team>,
        allMembers: List<Member>
    ): ViewState {
        val selectedTeamIds = teamsAndMembers.teams
            .filter { it.isSelected }
            .map { it.team.id }
        val selectedMemberUserNames = teamsAndMembers.members
            .filter { it.isSelected }
            .map { it.member.userName }
        return copy(
            teamsAndMembers = TeamsAndMembersSelection(
                teams = allTeams.toTeamSelections(selectedTeamIds),
                members = allMembers.toMemberSelections(selectedMemberUserNames, allTeams)
            )
        ).reduceFilter()
    }

    /**
     * Keeps the same filtered membership but takes each entry from teamsAndMembers, so the
     * filtered list shows current flags. Order follows teamsAndMembers.
     */
    private fun ViewState.reduceFilter(): ViewState {
        val teamIds = filteredResult.teams.map { it.team.id }
        val memberUserNames = filteredResult.members.map { it.member.userName }

        val teams = teamsAndMembers.teams.filter { teamIds.contains(it.team.id) }
        val members = teamsAndMembers.members.filter { memberUserNames.contains(it.member.userName) }

        val newFilteredResult = TeamsAndMembersSelection(teams, members)

        return copy(filteredResult = newFilteredResult)
    }

    /**
     * transientAction defaults to an empty TransientValue, so copies that do not set it carry an
     * empty one.
     */
    data class ViewState(
        val selfUser: Member,
        val teamsAndMembers: TeamsAndMembersSelection,
        val filteredResult: TeamsAndMembersSelection,
        val transientAction: TransientValue<Action> = TransientValue()
    ) : MviModel.ViewState

    data class TeamsAndMembersSelection(
        val teams: List<TeamState> = emptyList(),
        val members: List<MemberState> = emptyList()
    )

    private fun Collection<Team>.toTeamSelections(selectedTeamIds: List<String>): List<TeamState> {
        return this.map { team ->
            TeamState(team, selectedTeamIds.contains(team.id))
        }
    }

    /**
     * For each member, lists the titles of every team whose members contain that userName. For
     * example, a member "jo" found in teams A and C gets both titles. Presence comes from
     * toDefaultPresence, and selection is set by userName.
     */
    private fun Collection<Member>.toMemberSelections(
        selectedMemberUserNames: List<String>,
        allTeams: List<Team>
    ): List<MemberState> {
        return this.map { member ->
            val memberOfTeamsTitle = allTeams
                .filter { team -> member.userName in team.members }
                .map { it.title }
            val memberPresence = member.toDefaultPresence()
            MemberState(
                member,
                memberOfTeamsTitle,
                memberPresence,
                selectedMemberUserNames.contains(member.userName)
            )
        }
    }
}
