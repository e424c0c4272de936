/*
 * Turns a view state of teams and member states into one flat RecyclerView list of section titles,
 * empty-section placeholders, team rows and member rows. updateState stores the state and rebuilds
 * the list from scratch; getItemViewType maps each entry's runtime type to a ViewType ordinal,
 * onCreateViewHolder maps that ordinal back to a holder, and onBindViewHolder casts the entry to
 * the matching holder's type. Row clicks and overflow-menu entries call the six callbacks passed
 * to the constructor. Avatar loading is launched on coroutine scopes from one shared job, which is
 * cancelled when the adapter is detached.
 */
package com.esri.responder.tennineone.screen.missionOverview.membersAndTeams

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence.MemberConnectionType.DISCONNECTED
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence.MemberConnectionType.NONE
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence.MemberType.BOTH
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence.MemberType.MANAGER
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence.MemberType.RESPONDER
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.dependencyInjection.getString
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.util.addPopUpClickListener
import com.esri.responder.tennineone.common.view.imageView.AvatarView
import com.esri.responder.tennineone.common.view.recyclerView.BaseViewHolder
import com.esri.responder.tennineone.common.view.recyclerView.MembersAndTeamsAdapter.MemberState

import java.util.Locale

import kotlinx.coroutines.launch

/**
 * The six callbacks are the adapter's only outward actions: row clicks open details, and the
 * overflow menus offer map and chat actions built by the list extensions at the bottom.
 */
class MembersAndTeamsAdapter(
    private val showTeamLocation: (Team) -> Unit,
    private val showTeamDetails: (Team) -> Unit,
    private val showTeamChat: (Team) -> Unit,
    private val showMemberLocation: (Member) -> Unit,
    private val showMemberDetails: (Member) -> Unit,
    private val showMemberChat: (Member) -> Unit
) : RecyclerView.Adapter<BaseViewHolder<*>>() {

    /**
     * Holds SectionTitle, EmptySectionItem, Team and MemberState objects in display order; any
     * other type makes getItemViewType throw.
     */
    private val data = mutableListOf<Any>()
    /**
     * Team and member holders launch avatar loads on scopes from this job, so all of them are tied
     * to the adapter's attachment.
     */
    private val parentJob = ParentJob()
    /**
     * Read by TeamViewHolder for the self user, so it must be set before any team row binds; data
     * stays empty until updateState runs, which keeps binding from happening earlier.
     */
    private lateinit var viewState: MembersAndTeamsModel.ViewState

    /**
     * Call whenever the state changes; the whole list is rebuilt and redrawn, with no diffing
     * against the previous state.
     */
    fun updateState(viewState: MembersAndTeamsModel.ViewState) {
        this.viewState = viewState
        updateDataSetChanges()
    }

    private fun updateDataSetChanges() {
        data.clear()
        val teams = viewState.teams.toMutableList()
        // Members are ordered by MemberStateComparator: available first, then managers, then by
        // full name.
        val memberStates = viewState.memberStates.sortedWith(MemberStateComparator())
        // Teams are sorted case-insensitively by title; with zero or one team there is nothing to
        // order.
        if (teams.size > 1) {
            teams.sortBy { it.title.toLowerCase(Locale.getDefault()) }
        }

        // Title text is stored on the enum constant, which is a singleton, so it is shared by
        // every adapter instance and holds whatever the latest rebuild set.
        SectionTitle.MISSION_TEAMS.titleText = when {
            teams.size > 1 -> getString(R.string.mission_teams)
            else -> getString(R.string.mission_team)
        }
        SectionTitle.MISSION_MEMBERS.titleText = getString(R.string.mission_members)

        // Single-team filtering wins over name filtering when both flags are set, since the first
        // matching branch is taken.
        when {
            // This branch adds no placeholders: teams are listed as they are, and the members
            // section is left out entirely when there are no members.
            viewState.isFilteredBySingleTeam -> {
                data.add(SectionTitle.MISSION_TEAMS)
                teams.forEach { data.add(it) }
                if (memberStates.isNotEmpty()) {
                    data.add(SectionTitle.MISSION_MEMBERS)
                    memberStates.forEach { data.add(it) }
                }
            }
            // With 0 teams and 2 members this yields [teams title, teams placeholder, members
            // title, member, member], and the teams title uses the singular string because the
            // size is not above 1.
            viewState.isFilteredByName -> {
                SectionTitle.MISSION_TEAMS.titleText = when {
                    teams.size > 1 -> getString(R.string.mission_teams)
                    else -> getString(R.string.mission_team)
                }
                SectionTitle.MISSION_MEMBERS.titleText = getString(R.string.mission_members)

                data.add(SectionTitle.MISSION_TEAMS)
                if (teams.isEmpty()) {
                    EmptySectionItem.MISSION_TEAMS.titleText = getString(R.string.empty_teams_filter_message)
                    data.add(EmptySectionItem.MISSION_TEAMS)
                } else {
                    teams.forEach { data.add(it) }
                }

                data.add(SectionTitle.MISSION_MEMBERS)
                if (memberStates.isEmpty()) {
                    EmptySectionItem.MISSION_MEMBERS.titleText = getString(R.string.empty_members_filter_message)
                    data.add(EmptySectionItem.MISSION_MEMBERS)
                } else {
                    memberStates.forEach { data.add(it) }
                }
            }
            else -> {
                data.add(SectionTitle.MISSION_TEAMS)
                if (teams.isEmpty()) {
                    EmptySectionItem.MISSION_TEAMS.titleText = getString(R.string.empty_teams_message)
                    data.add(EmptySectionItem.MISSION_TEAMS)
                } else {
                    teams.forEach { data.add(it) }
                }

                data.add(SectionTitle.MISSION_MEMBERS)
                if (memberStates.isEmpty()) {
                    EmptySectionItem.MISSION_MEMBERS.titleText = getString(R.string.empty_teams_filter_message)
                    data.add(EmptySectionItem.MISSION_MEMBERS)
                } else {
                    memberStates.forEach { data.add(it) }
                }
            }
        }

        // A full refresh is needed because positions and view types of every row can change
        // between states.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        // The viewType integer is the ordinal returned by getItemViewType, so indexing values()
        // recovers the same ViewType.
        return when (ViewType.values()[viewType]) {
            ViewType.TITLE -> {
                TitleItemViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.section_title_item_layout, parent, false)
                )
            }
            ViewType.EMPTY_SECTION -> {
                EmptyItemViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.section_empty_item_layout, parent, false)
                )
            }
            ViewType.TEAM -> {
                TeamViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.mission_team_item_layout, parent, false)
                )
            }
            ViewType.MEMBER -> {
                MemberStateViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.mission_member_item_layout, parent, false)
                )
            }
        }
    }

    /**
     * The holder's class was chosen from the type of the entry at this position, so each cast
     * matches that entry's type.
     */
    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        when (holder) {
            is TitleItemViewHolder -> holder.bind(data[position] as SectionTitle)
            is EmptyItemViewHolder -> holder.bind(data[position] as EmptySectionItem)
            is TeamViewHolder -> holder.bind(data[position] as Team)
            is MemberStateViewHolder -> holder.bind(data[position] as MemberState)
        }
    }

    override fun getItemCount(): Int = data.size

    /**
     * Entry type to ordinal; for example a Team at position 3 returns TEAM.ordinal, which
     * onCreateViewHolder turns into a TeamViewHolder.
     */
    override fun getItemViewType(position: Int): Int = when (data[position]) {
        is SectionTitle -> ViewType.TITLE.ordinal
        is EmptySectionItem -> ViewType.EMPTY_SECTION.ordinal
        is Team -> ViewType.TEAM.ordinal
        is MemberState -> ViewType.MEMBER.ordinal
        else -> throw IllegalArgumentException("Invalid type of data " + data[position]::class.java)
    }

    /**
     * Cancels the shared job, so avatar loads launched through its scopes are tied to the adapter
     * staying attached.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        parentJob.cancel()
    }

    /**
     * Used both as a list entry and as the key for its header text; the text is filled in by
     * updateDataSetChanges before the list is redrawn.
     */
    enum class SectionTitle {
        MISSION_TEAMS,
        MISSION_MEMBERS;

        var titleText = ""
    }

    /**
     * Placeholder rows for an empty section; the message differs by branch, so it is reassigned on
     * every rebuild before use.
     */
    enum class EmptySectionItem {
        MISSION_TEAMS,
        MISSION_MEMBERS;

        var titleText = ""
    }

    /**
     * Headers never show an action label, and the star layout is shown only for the teams header.
     */
    inner class TitleItemViewHolder(view: View) : BaseViewHolder<SectionTitle>(view) {
        override fun bind(item: SectionTitle) {
            itemView.findViewById<TextView>(R.id.section_title_name_textView).text = item.titleText

            itemView.findViewById<TextView>(R.id.section_title_action_textView).visibility = View.GONE

            // Visibility is set in both branches because recycled holders keep whatever state the
            // last bind left.
            if (item == SectionTitle.MISSION_TEAMS) {
                itemView.findViewById<LinearLayout>(R.id.section_title_team_star_layout).visibility = View.VISIBLE
            } else {
                itemView.findViewById<LinearLayout>(R.id.section_title_team_star_layout).visibility = View.GONE
            }
        }
    }

    inner class EmptyItemViewHolder(view: View) : BaseViewHolder<EmptySectionItem>(view) {

        /**
         * Looked up once when the holder is created; the !! makes a layout without this view fail
         * here rather than during binding.
         */
        val title = itemView.findViewById<TextView>(R.id.list_section_empty_item_message)!!

        override fun bind(item: EmptySectionItem) {
            title.text = item.titleText
        }
    }

    inner class TeamViewHolder(view: View) : BaseViewHolder<Team>(view) {

        /**
         * Holders are recycled, so every bind resets listeners, visibility and text for the
         * current team.
         */
        override fun bind(item: Team) {
            itemView.setOnClickListener(null)
            itemView.setOnClickListener { showTeamDetails(item) }

            itemView.findViewById<ConstraintLayout>(R.id.mission_team_item_content_layout).visibility = View.VISIBLE

            itemView.findViewById<TextView>(R.id.mission_team_unavailable_textView).visibility = View.GONE

            itemView.findViewById<ImageButton>(R.id.mission_team_item_overflow_button).visibility = View.VISIBLE
            // Each pair is a menu label and its action; teams always get both show-on-map and
            // chat.
            val itemActions = mutableListOf<Pair<String, () -> Unit>>()
            with (itemActions) {
                addShowOnMap(item)
                addChat(item)
            }
            itemView.findViewById<ImageButton>(R.id.mission_team_item_overflow_button).setOnClickListener(null)
            itemView.findViewById<ImageButton>(R.id.mission_team_item_overflow_button).addPopUpClickListener(itemActions)

            itemView.findViewById<TextView>(R.id.mission_team_item_title_textView).text = item.title
            itemView.findViewById<TextView>(R.id.mission_team_item_description_textView).text = item.description

            // The star marks teams whose members include the view state's selfUser userName.
            if (item.members.contains(viewState.selfUser.userName)) {
                itemView.findViewById<ImageView>(R.id.mission_team_item_star_imageView).visibility = View.VISIBLE
            } else {
                itemView.findViewById<ImageView>(R.id.mission_team_item_star_imageView).visibility = View.GONE
            }

            // The avatar is set inside a coroutine launched on the UI dispatcher from the shared
            // job's scope rather than directly during bind.
            parentJob.scope(CoroutineDispatchers.UI).launch {
                itemView.findViewById<AvatarView>(R.id.mission_team_item_avatarView).setTeam(item)
            }
        }
    }

    inner class MemberStateViewHolder(view: View) : BaseViewHolder<MemberState>(view) {

        /**
         * As with teams, everything is rebound because the holder may have last shown another
         * member in another state.
         */
        override fun bind(item: MemberState) {
            itemView.setOnClickListener(null)
            itemView.setOnClickListener { showMemberDetails(item.member) }

            itemView.findViewById<TextView>(R.id.mission_member_item_title_textView).text = item.member.fullName

            itemView.findViewById<ImageButton>(R.id.mission_member_item_overflow_button).visibility = View.VISIBLE

            val itemActions = mutableListOf<Pair<String, () -> Unit>>()
            with(itemActions) {
                // Show-on-map is offered only to RESPONDER or BOTH members; chat is offered to
                // everyone.
                if (item.presence.memberType == RESPONDER || item.presence.memberType == BOTH) {
                    addShowOnMap(item.member)
                }
                addChat(item.member)
            }
            itemView.findViewById<ImageButton>(R.id.mission_member_item_overflow_button).setOnClickListener(null)
            itemView.findViewById<ImageButton>(R.id.mission_member_item_overflow_button).addPopUpClickListener(itemActions)

            // Team names are sorted and comma-joined, for example {"Bravo", "Alpha"} becomes
            // "Alpha, Bravo"; with none, the line is hidden.
            if (item.teamNames.isEmpty()) {
                itemView.findViewById<TextView>(R.id.mission_member_item_description_textView).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.mission_member_item_description_textView).text = item.teamNames.sorted().joinToString()
                itemView.findViewById<TextView>(R.id.mission_member_item_description_textView).visibility = View.VISIBLE
            }

            // DISCONNECTED and NONE dim the row; any other connection type shows presence icons,
            // with BOTH showing both the manager and the responder icon.
            when (item.presence.memberConnectionType) {
                DISCONNECTED, NONE -> {
                    showDisconnectedState()
                }
                else -> {
                    showConnectedState(
                        item.presence.memberType == MANAGER || item.presence.memberType == BOTH,
                        item.presence.memberType == RESPONDER || item.presence.memberType == BOTH
                    )
                }
            }

            parentJob.scope(CoroutineDispatchers.UI).launch {
                itemView.findViewById<AvatarView>(R.id.mission_member_item_avatarView).setMember(item.member)
            }
        }

        /**
         * Restores full alpha and hides the unavailable status, undoing any dimming left by a
         * previous disconnected bind on this holder.
         */
        private fun showConnectedState(manager: Boolean, responder: Boolean) {
            itemView.findViewById<LinearLayout>(R.id.mission_member_item_presence_layout).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.mission_member_item_presence_manager_imageView).visibility =
                if (manager) View.VISIBLE else View.GONE
            itemView.findViewById<ImageView>(R.id.mission_member_item_presence_responder_imageView).visibility =
                if (responder) View.VISIBLE else View.GONE

            itemView.findViewById<LinearLayout>(R.id.mission_member_item_unavailable_status_layout).visibility = View.GONE
            itemView.findViewById<AvatarView>(R.id.mission_member_item_avatarView).alpha = 1.0f
            itemView.findViewById<LinearLayout>(R.id.mission_member_item_details_layout).alpha = 1.0f
            itemView.findViewById<ConstraintLayout>(R.id.mission_member_item_button_layout).alpha = 1.0f
        }

        /**
         * Avatar and details fade to 0.33 alpha, while the button layout stays at 1.0 so the
         * overflow menu keeps full opacity.
         */
        private fun showDisconnectedState() {
            itemView.findViewById<LinearLayout>(R.id.mission_member_item_presence_layout).visibility = View.GONE
            itemView.findViewById<LinearLayout>(R.id.mission_member_item_unavailable_status_layout).visibility = View.VISIBLE
            itemView.findViewById<AvatarView>(R.id.mission_member_item_avatarView).alpha = .33f
            itemView.findViewById<LinearLayout>(R.id.mission_member_item_details_layout).alpha = .33f
            itemView.findViewById<ConstraintLayout>(R.id.mission_member_item_button_layout).alpha = 1.0f
        }
    }

    // Available members first, then managers, then by full name.
    class MemberStateComparator : Comparator<MemberState> {
        /**
         * Example: an available responder against an unavailable manager returns -1, because
         * availability is checked before role; two available managers fall through to the name
         * comparison.
         */
        override fun compare(o1: MemberState, o2: MemberState): Int {
            return if (isAvailable(o1.presence) && !isAvailable(o2.presence)) {
                -1
            } else if (!isAvailable(o1.presence) && isAvailable(o2.presence)) {
                1
            } else if (isManagerUser(o1.presence) && !isManagerUser(o2.presence)) {
                -1
            } else if (!isManagerUser(o1.presence) && isManagerUser(o2.presence)) {
                1
            } else {
                // String.compareTo is case-sensitive and compares by character code, so uppercase
                // names sort before lowercase ones.
                o1.member.fullName.compareTo(o2.member.fullName)
            }
        }

        /**
         * Availability comes from memberState, which is separate from the connection type that
         * decides row dimming.
         */
        private fun isAvailable(presence: MemberPresence): Boolean {
            return presence.memberState == MemberPresence.MemberState.AVAILABLE
        }

        private fun isManagerUser(presence: MemberPresence): Boolean {
            // BOTH counts as a manager, so such members sort with managers.
            return presence.memberType == MANAGER || presence.memberType == BOTH
        }
    }

    /**
     * Member extensions on the adapter, so the labels come from getString and the lambdas capture
     * the team or member and the adapter's callbacks; the overloads choose team or member
     * callbacks.
     */
    fun MutableList<Pair<String, () -> Unit>>.addShowOnMap(team: Team) {
        this.add(Pair(getString(R.string.show_on_map), { showTeamLocation(team) }))
    }

    fun MutableList<Pair<String, () -> Unit>>.addChat(team: Team) {
        this.add(Pair(getString(R.string.chat), { showTeamChat(team) }))
    }

    fun MutableList<Pair<String, () -> Unit>>.addShowOnMap(member: Member) {
        this.add(Pair(getString(R.string.show_on_map), { showMemberLocation(member) }))
    }

    fun MutableList<Pair<String, () -> Unit>>.addChat(member: Member) {
        this.add(Pair(getString(R.string.chat), { showMemberChat(member) }))
    }

    /**
     * Constant order only needs to be the same in getItemViewType and onCreateViewHolder, since
     * both use ordinals of this one enum.
     */
    private enum class ViewType {
        TITLE,
        EMPTY_SECTION,
        TEAM,
        MEMBER
    }
}
