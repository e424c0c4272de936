/*
 * Shows a chat's members and teams in a list and opens a member's details when one is tapped. Its
 * model and intent come from Koin under the chat details screen name. The model is seeded with the
 * mission id and with username and team sets decoded from the fragment arguments. Adapter taps
 * become intent actions, and render feeds the resulting view state back into the adapter or starts
 * navigation.
 */
package com.esri.responder.tennineone.screen.messages.chatDetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.common.TeamInfo
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.common.system.SystemUtils
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import com.esri.responder.tennineone.common.util.putScreenArgs
import com.esri.responder.tennineone.common.view.recyclerView.MembersAndTeamsAdapter
import com.google.gson.reflect.TypeToken
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

class ChatDetailsView : MviFragment<ChatDetailsModel.ViewState, ChatDetailsIntent.Action>() {

    /**
     * Created once per fragment and kept across view recreation; each tap callback turns the
     * chosen team or member into an intent action.
     */
    private val membersAndTeamsAdapter by lazy {
        MembersAndTeamsAdapter(
            true,
            { team ->
                performAction(ChatDetailsIntent.Action.ViewTeamMembers(team))
            },
            { member ->
                performAction(ChatDetailsIntent.Action.ViewMemberDetails(member))
            }
        )
    }

    private lateinit var missionId: String

    override lateinit var toolbarState: NavigationHostActivity.ToolbarState

    override fun createMviComponent(): MviFragment.MviComponent<ChatDetailsModel.ViewState, ChatDetailsIntent.Action> {
        // Parameters go in order: mission id, member usernames, TeamInfo set. Both sets arrive as
        // JSON strings and are decoded with Gson TypeTokens, because the generic element type is
        // otherwise erased. If arguments is null, the safe calls yield null and each set falls
        // back to empty.
        val model = getKoin().get<MviModel<ChatDetailsModel.ViewState, ChatDetailsIntent.Action>>(named(Screen.CHAT_DETAILS.name)) {
            parametersOf(
                arguments?.getRequiredScreenArgs(Screen.Args.MISSION_ID),
                arguments?.getRequiredScreenArgs(Screen.Args.MEMBER_USERNAMES)
                    ?.let { SystemUtils.gson.fromJson<Set<String>>(it, object : TypeToken<Set<String>>() {}.type) }
                    ?: emptySet<String>(),
                arguments?.getRequiredScreenArgs(Screen.Args.TEAM_INFO_SET)
                    ?.let { SystemUtils.gson.fromJson<Set<TeamInfo>>(it, object : TypeToken<Set<TeamInfo>>() {}.type) }
                    ?: emptySet<TeamInfo>()
            )
        }

        val intent = getKoin().get<MviIntent<ChatDetailsIntent.Action>>(named(Screen.CHAT_DETAILS.name))
        return MviFragment.MviComponent(model, intent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Kept because navigateToMemberDetails later passes it to the member details screen.
        missionId = arguments.getRequiredScreenArgs(Screen.Args.MISSION_ID)
        return inflater.inflate(R.layout.chat_details_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.members_and_teams_list_recyclerView).apply {
            adapter = membersAndTeamsAdapter
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }
    }

    override fun onDestroyView() {
        // Runs before super while the view still exists; the adapter outlives the view, so
        // detaching it lets the old RecyclerView be released.
        requireView().findViewById<RecyclerView>(R.id.members_and_teams_list_recyclerView).adapter = null
        super.onDestroyView()
    }

    override fun render(viewState: ChatDetailsModel.ViewState) {
        val toolbarTitle = getString(R.string.chat_details)
        // Toolbar state is rebuilt on every render with the chat details title.
        this.toolbarState = NavigationHostActivity.ToolbarState(true, toolbarTitle, null, true, false, false)
        // Only states with no action, a cleared filter or a team drill-down refresh the list; a
        // member details action leaves the list untouched.
        when (viewState.action) {
            null,
            is ChatDetailsIntent.Action.ClearFilter,
            is ChatDetailsIntent.Action.ViewTeamMembers -> {
                membersAndTeamsAdapter.updateData(viewState.members, viewState.teams)
            }
            else -> {}
        }
        // Member navigation is read from transientAction, not action, so it is handled apart from
        // the list refresh above.
        viewState.transientAction.getValue { transientAction ->
            when (transientAction) {
                is ChatDetailsIntent.Action.ViewMemberDetails -> {
                    navigateToMemberDetails(transientAction.member)
                }
                else -> {}
            }
        }
    }

    private fun navigateToMemberDetails(member: Member) {
        // Passes the stored mission id and the tapped member's username as screen arguments.
        MainCoordinator.showDestination(
            Screen.MEMBER_DETAILS,
            Bundle().apply {
                putScreenArgs(Screen.Args.MISSION_ID, missionId)
                putScreenArgs(Screen.Args.MEMBER_USERNAME, member.userName)
            }
        )
    }
}
