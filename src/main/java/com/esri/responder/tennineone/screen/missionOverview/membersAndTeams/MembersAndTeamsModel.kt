/*
 * Keeps a mission's teams and members current by combining the team and member database queries
 * with the network's presence feed. The latest emissions are cached in fields, and reduceLists
 * rebuilds the rows from them and the team filter. All of this is guarded by the model's own lock,
 * which the synchronized blocks and @Synchronized methods share, so nested calls re-enter it
 * safely. observeActions also starts the action collector and a one-off fetch of the teams and the
 * members.
 */
package com.esri.responder.tennineone.screen.missionOverview.membersAndTeams

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.TransientValue
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.util.logError
import com.esri.responder.tennineone.common.util.selfMember
import com.esri.responder.tennineone.common.util.toDefaultPresence
import com.esri.responder.tennineone.common.view.recyclerView.MembersAndTeamsAdapter.MemberState
import com.esri.responder.tennineone.screen.missionOverview.membersAndTeams.MembersAndTeamsIntent.Action
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The teams and members of a mission, each member with its live presence. Tapping a team shows
 * only that team and its members (tapping it again shows all); [teamId] starts with that filter.
 * The navigation actions hand their target to the view once.
 */
class MembersAndTeamsModel(
    private val missionId: String,
    private val teamId: String?,
    sessionRepo: ResponderSessionInfoRepository,
    private val db: ResponderDatabaseMediator,
    private val network: ResponderNetworkMediator
) : MviModel<MembersAndTeamsModel.ViewState, Action> {

    /**
     * isFilteredBySingleTeam is true only while the team filter matches a known team. The
     * transient values start empty.
     */
    data class ViewState(
        val missionId: String,
        val missionTitle: String,
        val selfUser: Member,
        val teams: List<Team> = emptyList(),
        val memberStates: List<MemberState> = emptyList(),
        val isFilteredBySingleTeam: Boolean = false,
        val isFilteredByName: Boolean = false,
        val showMemberDetails: TransientValue<Member> = TransientValue(),
        val showMemberLocation: TransientValue<Member> = TransientValue(),
        val showMemberChat: TransientValue<Member> = TransientValue(),
        val showTeamLocation: TransientValue<Team> = TransientValue(),
        val showTeamChat: TransientValue<Team> = TransientValue()
    ) : MviModel.ViewState

    /**
     * The latest emissions of the three observed flows. They are only written while holding the
     * model's lock.
     */
    private var allTeams = emptyList<Team>()
    private var allMembers = emptyList<Member>()
    private var presences = emptySet<MemberPresence>()
    /**
     * Null means no filter. An id that matches no team in allTeams also shows everything, because
     * reduceLists finds no team for it.
     */
    private var filterTeamId: String? = teamId

    override var parentJob: ParentJob = ParentJob()

    override val viewStateStream = MutableStateFlow(
        ViewState(
            missionId = missionId,
            missionTitle = db.missionDao.getById(missionId)?.title ?: "",
            selfUser = sessionRepo.selfMember()
        )
    )

    override fun observeActions(flow: Flow<Action>) {
        parentJob.scope(CoroutineDispatchers.IO).launch {
            // Nothing is shown until all three flows have emitted once. After that, any change
            // rebuilds the lists.
            combine(
                db.teamDao.getAllByMissionIdObservable(missionId),
                db.memberDao.getAllByMissionIdObservable(missionId),
                network.missionMemberPresence
            ) { teams, members, presence -> Triple(teams, members, presence) }
                .collect { (teams, members, presence) ->
                    synchronized(this@MembersAndTeamsModel) {
                        allTeams = teams
                        allMembers = members
                        presences = presence
                        reduceLists()
                    }
                }
        }
        parentJob.scope(CoroutineDispatchers.MVI).launch {
            flow.collect { handleAction(it) }
        }
        // Teams are fetched by nothing else; members also come with the mission server connection
        parentJob.scope(CoroutineDispatchers.NETWORK).launch {
            // Each call has its own runCatching, so a failed team fetch is logged and the member
            // fetch still runs. The lists on screen come only from the database flows above.
            runCatching { network.getMissionTeams(missionId) }.onFailure { it.logError() }
            runCatching { network.getMissionMembers(missionId) }.onFailure { it.logError() }
        }
    }

    private fun handleAction(action: Action) {
        when (action) {
            is Action.ShowTeamDetails -> synchronized(this) {
                // Tapping the filtered team again clears the filter. Example: null becomes T1 on a
                // T1 tap, a second T1 tap gives null, and a T2 tap while on T1 gives T2.
                filterTeamId = if (filterTeamId == action.team.id) null else action.team.id
                reduceLists()
            }
            is Action.ShowTeamLocation -> reduce { it.copy(showTeamLocation = once(action.team)) }
            is Action.ShowTeamChat -> reduce { it.copy(showTeamChat = once(action.team)) }
            is Action.ShowMemberLocation -> reduce { it.copy(showMemberLocation = once(action.member)) }
            is Action.ShowMemberDetails -> reduce { it.copy(showMemberDetails = once(action.member)) }
            is Action.ShowMemberChat -> reduce { it.copy(showMemberChat = once(action.member)) }
        }
    }

    @Synchronized
    private fun reduceLists() {
        // Example: with the filter on T1, whose members are ann and bob, only T1 and the members
        // named ann and bob are listed.
        val filterTeam = allTeams.firstOrNull { it.id == filterTeamId }
        val teams = filterTeam?.let { listOf(it) } ?: allTeams
        val members = filterTeam?.let { team -> allMembers.filter { it.userName in team.members } } ?: allMembers
        val memberStates = members.map { member ->
            MemberState(
                member = member,
                teamNames = allTeams.filter { member.userName in it.members }.map { it.title },
                presence = presences.firstOrNull { it.memberUserName == member.userName } ?: member.toDefaultPresence()
            )
        }
        reduce { it.copy(teams = teams, memberStates = memberStates, isFilteredBySingleTeam = filterTeam != null) }
    }

    /**
     * Wraps the navigation target in a single-retrieval value, so the view handles each tap once.
     */
    private fun <T> once(value: T) = TransientValue(TransientValue.Type.SingleRetrieval, value)

    @Synchronized
    private fun reduce(change: (ViewState) -> ViewState) {
        // Called from the database observer, the MVI collector and reduceLists. Holding the
        // model's lock keeps each read, change and write whole.
        viewStateStream.value = change(viewStateStream.value)
    }
}
