/*
 * Actions from the members and teams list. Each carries the team or member of the tapped row. The
 * model treats ShowTeamDetails as a single-team filter toggle and turns the other five into
 * one-time navigation values in its state.
 */
package com.esri.responder.tennineone.screen.missionOverview.membersAndTeams

import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

class MembersAndTeamsIntent : MviIntent<MembersAndTeamsIntent.Action> {
    override val intentActionStream = MutableSharedFlow<Action>()

    sealed class Action : MviIntent.Action {
        class ShowTeamLocation(val team: Team) : Action()
        class ShowTeamDetails(val team: Team) : Action()
        class ShowTeamChat(val team: Team) : Action()
        class ShowMemberLocation(val member: Member) : Action()
        class ShowMemberDetails(val member: Member) : Action()
        class ShowMemberChat(val member: Member) : Action()
    }
}
