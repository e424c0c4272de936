/*
 * A bottom sheet lets the user pick teams and members for a mission, and it runs on a model and
 * intent that Koin resolves under this screen's name. The model is built from the mission id and
 * any earlier selection, which arrives as JSON sets in the fragment arguments. Clicks on list rows
 * and typing in the search field go to the model as actions. Each rendered state refills the list.
 * A Done action writes the selection to the parent's fragment result under the conversation
 * screen's key and then closes the sheet.
 */
package com.esri.responder.tennineone.screen.teamsAndMembers

import android.app.Dialog
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SearchView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.database.entity.common.TeamInfo
import com.esri.responder.tennineone.architecture.mvi.impl.MviBottomSheetDialog
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.common.system.SystemUtils
import com.esri.responder.tennineone.common.util.getOptionalScreenArgs
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import com.esri.responder.tennineone.common.util.putScreenArgs
import com.esri.responder.tennineone.common.util.toTeamInfo
import com.esri.responder.tennineone.common.view.recyclerView.MembersAndTeamsAdapter
import com.esri.responder.tennineone.screen.teamsAndMembers.TeamsAndMembersSelectIntent.Action
import com.esri.responder.tennineone.screen.teamsAndMembers.TeamsAndMembersSelectModel.ViewState
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.reflect.TypeToken
import org.koin.android.ext.android.get
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

class TeamsAndMembersSelectView :
    MviBottomSheetDialog<ViewState, Action>() {

    /**
     * The sheet supplies no toolbar state to the host activity.
     */
    override val toolbarState: NavigationHostActivity.ToolbarState? = null

    /**
     * The adapter is created lazily, once per view instance. Taps on team rows become SelectTeam
     * actions and taps on member rows become SelectMember actions.
     */
    private val membersAndTeamsAdapter by lazy {
        MembersAndTeamsAdapter(false,
            {
                performAction(Action.SelectTeam(it))
            },
            {
                performAction(Action.SelectMember(it))
            }
        )
    }

    override fun createMviComponent(): MviFragment.MviComponent<ViewState, Action> {
        return MviFragment.MviComponent(
            model = get(named(Screen.TEAMS_AND_MEMBERS_SELECT.name)) {
                parametersOf(
                    arguments?.getRequiredScreenArgs(Screen.Args.MISSION_ID),
                    arguments?.getOptionalScreenArgs(Screen.Args.TEAM_INFO_SET)?.run {
                        // The anonymous TypeToken keeps the generic Set<TeamInfo> type for Gson,
                        // which would otherwise lose it to erasure.
                        SystemUtils.gson.fromJson(this, object : TypeToken<Set<TeamInfo>?>() {}.type)
                    } ?: emptySet<TeamInfo>(),
                    arguments?.getOptionalScreenArgs(Screen.Args.MEMBER_USERNAMES)?.run {
                        SystemUtils.gson.fromJson(this, object : TypeToken<Set<String>?>() {}.type)
                    } ?: emptySet<String>()
                )
            },
            intent = get(named(Screen.TEAMS_AND_MEMBERS_SELECT.name))
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.teams_and_members_select_layout, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The height is set in the show listener, after the dialog's content is in place. If the
        // design_bottom_sheet frame is not found, the safe calls leave the height unchanged.
        val dialog = super.onCreateDialog(savedInstanceState)
        // Limit the sheet height so it stays below the app bar
        dialog.setOnShowListener {
            (it as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)
                ?.layoutParams?.run {
                // The height is the screen height minus 64dp converted to pixels. For example, at
                // density 3.0, 64dp is 192px, so on a 2400px-tall screen the sheet is 2208px.
                height =
                    resources.displayMetrics.heightPixels - TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        APPBAR_HEIGHT,
                        requireContext().resources.displayMetrics
                    ).toInt()
            }
        }
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.teams_and_members_select_recyclerView)
            .apply {
                adapter = membersAndTeamsAdapter
                addItemDecoration(
                    DividerItemDecoration(
                        requireContext(),
                        DividerItemDecoration.VERTICAL
                    )
                )
            }

        // Fixed, fully expanded sheet offset by the app bar height
        (dialog as BottomSheetDialog).behavior.apply {
            // The sheet can't be dragged. It opens expanded with its top 64dp below the screen
            // top, which matches the height set in onCreateDialog. Turning off fit-to-contents is
            // what lets Material apply expandedOffset.
            isDraggable = false
            isFitToContents = false
            expandedOffset =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    APPBAR_HEIGHT,
                    requireContext().resources.displayMetrics
                ).toInt()
            state = BottomSheetBehavior.STATE_EXPANDED
        }

        requireView().findViewById<AppCompatButton>(R.id.teams_and_members_select_cancel_button)
            .setOnClickListener {
                dismiss()
            }

        requireView().findViewById<AppCompatButton>(R.id.teams_and_members_select_done_button)
            .setOnClickListener {
                performAction(Action.Done())
            }

        requireView().findViewById<SearchView>(R.id.teams_and_members_select_searchView)
            .apply {
                // Opening the search field applies whatever query it already holds.
                setOnSearchClickListener {
                    performAction(Action.FilterByName(query.toString()))
                }
                // Closing the search clears the filter. Returning true marks the close as handled,
                // replacing the default close behaviour.
                setOnCloseListener {
                    performAction(Action.FilterByName(""))
                    true
                }
                setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        // A null query becomes an empty string, so the model always gets a string
                        // to filter by.
                        performAction(Action.FilterByName(query ?: ""))
                        return true
                    }

                    override fun onQueryTextChange(newText: String?): Boolean {
                        performAction(Action.FilterByName(newText ?: ""))
                        return true
                    }
                })
            }
    }

    override fun onDestroyView() {
        // The adapter is detached while the view still exists, which is before
        // super.onDestroyView. This keeps the RecyclerView from holding the adapter once the view
        // is gone.
        requireView().findViewById<RecyclerView>(R.id.teams_and_members_select_recyclerView).adapter = null
        super.onDestroyView()
    }

    override fun render(viewState: ViewState) {
        // The list always shows the filtered members and teams, not the full set.
        membersAndTeamsAdapter.updateData(
            viewState.filteredResult.members,
            viewState.filteredResult.teams
        )

        // Hand the selection back to the conversation screen and close
        viewState.transientAction.getValue {
            // Only Done is acted on. Any other transient action falls through the when and is
            // ignored.
            when (it) {
                is Action.Done -> parentFragmentManager.setFragmentResult(
                    Screen.CHAT_CONVERSATION.name,
                    Bundle().apply {
                        // The result uses the same keys and the same JSON set form that
                        // createMviComponent reads. Teams are mapped to TeamInfo and members are
                        // reduced to usernames, and converting each list to a set removes
                        // duplicates.
                        putScreenArgs(
                            Screen.Args.TEAM_INFO_SET,
                            SystemUtils.gson.toJson(it.selectedTeams.map { item -> item.toTeamInfo() }
                                .toSet())
                        )
                        putScreenArgs(
                            Screen.Args.MEMBER_USERNAMES,
                            SystemUtils.gson.toJson(it.selectedMembers.map { item -> item.userName }
                                .toSet())
                        )
                    }
                ).also {
                    // The sheet is dismissed only after the result has been set on the parent
                    // fragment manager.
                    dismiss()
                }
            }
        }
    }

    companion object {
        /**
         * This is the app bar height in dp. It is converted to pixels with
         * TypedValue.applyDimension wherever it is used.
         */
        private const val APPBAR_HEIGHT = 64f
    }
}
