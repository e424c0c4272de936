/*
 * Opens the chat-details screen for a conversation. The click builds a Bundle that holds the
 * mission id, the teams as a JSON set of team info, and the members as a JSON set of usernames,
 * then hands it to MainCoordinator.
 */
package com.esri.responder.tennineone.screen.messages.chatConversation

import android.os.Bundle
import android.view.View
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.common.system.SystemUtils
import com.esri.responder.tennineone.common.util.putScreenArgs
import com.esri.responder.tennineone.common.util.toTeamInfo

internal class ShowFullChatClickListener(
    private val missionId: String,
    private val teams: List<Team>,
    private val members: List<Member>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        MainCoordinator.showDestination(Screen.CHAT_DETAILS, Bundle().apply {
            putScreenArgs(Screen.Args.MISSION_ID, missionId)
            // Each team is mapped to its team info and the results are deduplicated as a set. Gson
            // then serialises the set, so the argument is stored as a JSON array string.
            putScreenArgs(
                Screen.Args.TEAM_INFO_SET,
                SystemUtils.gson.toJson(teams.map { it.toTeamInfo() }.toSet())
            )
            // Only usernames are passed. Two members with the same userName give a single entry.
            putScreenArgs(
                Screen.Args.MEMBER_USERNAMES,
                SystemUtils.gson.toJson(
                    members.map { it.userName }
                        .toSet()
                )
            )
        })
    }
}
