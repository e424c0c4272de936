/*
 * Watches the mission's team and member tables together and assigns the converted states to
 * model.missionTeamsAndMembers on each change.
 */
package com.esri.responder.tennineone.screen.messages.chatConversation

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine

internal class TeamsAndMembersObserver(private val model: ChatConversationModel) {
    suspend fun observe() {
        // combine waits until both flows have emitted, then emits again when either one changes,
        // using the latest list from the other.
        combine(
            model.db.teamDao.getAllByMissionIdObservable(model.missionId),
            model.db.memberDao.getAllByMissionIdObservable(model.missionId)
        ) { teams, members -> teams to members }.collect { (teams, members) ->
            model.missionTeamsAndMembers = ChatConversationModel.MissionTeamsAndMembers(
                model.toTeamStates(teams),
                model.toMemberStates(members - model.selfUser)
            )
        }
    }
}
