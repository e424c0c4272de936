/*
 * The actions of the team and member selection screen, sent over a shared flow: filtering by a
 * search term, picking a team or a member, and finishing.
 */
package com.esri.responder.tennineone.screen.teamsAndMembers

import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

class TeamsAndMembersSelectIntent : MviIntent<TeamsAndMembersSelectIntent.Action> {
    override val intentActionStream = MutableSharedFlow<Action>()

    sealed class Action : MviIntent.Action {
        class FilterByName(val searchTerm: String) : Action()
        class SelectTeam(val team: Team) : Action()
        class SelectMember(val member: Member) : Action()
        // Done with no arguments reports that nothing was selected, since both lists default to
        // empty.
        class Done(val selectedTeams: List<Team> = emptyList(), val selectedMembers: List<Member> = emptyList()) : Action()
    }
}
