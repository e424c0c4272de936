/*
 * Shows a mission's teams and members and turns taps on them into navigation. Row callbacks in the
 * adapter become Actions sent through performAction. The model answers with a new ViewState, and
 * render both refills the adapter and acts on any request the state carries. A request opens
 * member details, the mission map focused on a member or team, or a chat conversation. The model
 * side is built with the mission id, which the arguments must hold, and an optional team id.
 */
package com.esri.responder.tennineone.screen.missionOverview.membersAndTeams

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen.Args
import com.esri.responder.tennineone.architecture.database.entity.common.TeamInfo
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.common.system.SystemUtils
import com.esri.responder.tennineone.common.util.getConversationKey
import com.esri.responder.tennineone.common.util.getOptionalScreenArgs
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import com.esri.responder.tennineone.common.util.putScreenArgs
import com.esri.responder.tennineone.common.util.toTeamInfo
import com.esri.responder.tennineone.screen.missionOverview.membersAndTeams.MembersAndTeamsIntent.Action
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * The mission's teams and members; a member opens its details, the overflow menus show a team or
 * member on the map or open a chat with them.
 */
class MembersAndTeamsView : MviFragment<MembersAndTeamsModel.ViewState, Action>() {

    /**
     * Replaced on every render from the state's mission title; being lateinit, it throws if read
     * before the first render.
     */
    override lateinit var toolbarState: NavigationHostActivity.ToolbarState

    /**
     * Created once per fragment and kept across view recreation; each of the six row callbacks
     * wraps the tapped team or member in the matching Action.
     */
    private val membersAndTeamsAdapter = MembersAndTeamsAdapter(
        showTeamLocation = { performAction(Action.ShowTeamLocation(it)) },
        showTeamDetails = { performAction(Action.ShowTeamDetails(it)) },
        showTeamChat = { performAction(Action.ShowTeamChat(it)) },
        showMemberLocation = { performAction(Action.ShowMemberLocation(it)) },
        showMemberDetails = { performAction(Action.ShowMemberDetails(it)) },
        showMemberChat = { performAction(Action.ShowMemberChat(it)) }
    )

    override fun createMviComponent(): MviComponent<MembersAndTeamsModel.ViewState, Action> =
        MviComponent(
            getKoin().get(named(Screen.MISSION_MEMBERS_AND_TEAMS.name)) {
                // Both lookups use this screen's name as qualifier, but only the first is given
                // parameters: the required mission id, then the optional team id, in this order.
                parametersOf(
                    arguments.getRequiredScreenArgs(Args.MISSION_ID),
                    arguments.getOptionalScreenArgs(Args.TEAM_ID)
                )
            },
            getKoin().get(named(Screen.MISSION_MEMBERS_AND_TEAMS.name))
        )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.members_and_teams_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.members_and_teams_recyclerView).adapter = membersAndTeamsAdapter
    }

    override fun onDestroyView() {
        // Runs before super, while requireView still returns the view. Clearing the adapter
        // unregisters the RecyclerView from it; since the adapter lives as long as the fragment,
        // it would otherwise keep the destroyed view reachable.
        requireView().findViewById<RecyclerView>(R.id.members_and_teams_recyclerView).adapter = null
        super.onDestroyView()
    }

    override fun render(viewState: MembersAndTeamsModel.ViewState) {
        toolbarState = NavigationHostActivity.ToolbarState(
            title = viewState.missionTitle,
            subTitle = getString(R.string.mission_teams_and_members),
            showBackButton = true,
            showSettingsButton = true
        )
        membersAndTeamsAdapter.updateState(viewState)

        // Each request in the state leads to one navigation, always together with the mission id.
        // Member screens are addressed by user name and the team map by team id.
        viewState.showMemberDetails.getValue { member ->
            MainCoordinator.showDestination(Screen.MEMBER_DETAILS, Bundle().apply {
                putScreenArgs(Args.MISSION_ID, viewState.missionId)
                putScreenArgs(Args.MEMBER_USERNAME, member.userName)
            })
        }
        viewState.showMemberLocation.getValue { member ->
            MainCoordinator.showDestination(Screen.MISSION_MAP, Bundle().apply {
                putScreenArgs(Args.MISSION_ID, viewState.missionId)
                putScreenArgs(Args.MEMBER_USERNAME, member.userName)
            })
        }
        viewState.showTeamLocation.getValue { team ->
            MainCoordinator.showDestination(Screen.MISSION_MAP, Bundle().apply {
                putScreenArgs(Args.MISSION_ID, viewState.missionId)
                putScreenArgs(Args.TEAM_ID, team.id)
            })
        }
        // A member chat has one recipient user name and no team, a team chat one team and no user
        // names.
        viewState.showMemberChat.getValue { member ->
            showChat(viewState, setOf(member.userName), emptySet())
        }
        viewState.showTeamChat.getValue { team ->
            showChat(viewState, emptySet(), setOf(team.toTeamInfo()))
        }
    }

    /**
     * The conversation key is derived from the signed-in user's name and both recipient sets; the
     * sets are also passed on their own, serialized to JSON with the shared Gson instance.
     */
    private fun showChat(viewState: MembersAndTeamsModel.ViewState, userNames: Set<String>, teamInfos: Set<TeamInfo>) {
        MainCoordinator.showDestination(Screen.CHAT_CONVERSATION, Bundle().apply {
            putScreenArgs(Args.MISSION_ID, viewState.missionId)
            putScreenArgs(Args.CONVERSATION_KEY, getConversationKey(viewState.selfUser.userName, userNames, teamInfos))
            putScreenArgs(Args.MEMBER_USERNAMES, SystemUtils.gson.toJson(userNames))
            putScreenArgs(Args.TEAM_INFO_SET, SystemUtils.gson.toJson(teamInfos))
        })
    }
}
