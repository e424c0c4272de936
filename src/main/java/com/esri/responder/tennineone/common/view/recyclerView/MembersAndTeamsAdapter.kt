/*
 * Feeds a RecyclerView with one flat list that holds an optional teams header, the teams sorted by
 * title, an optional members header and the members sorted by full name. updateData rebuilds the
 * team and member parts of that list, keeps the headers in order and redraws everything.
 * getItemViewType maps each entry to a ViewType ordinal, onCreateViewHolder turns that ordinal
 * back into a holder with an inflated layout, and onBindViewHolder casts the entry at the same
 * position for that holder. Team and member rows share one row layout, and row clicks go to the
 * constructor callbacks.
 */
package com.esri.responder.tennineone.common.view.recyclerView

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.dependencyInjection.getString
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.view.imageView.AvatarView
import java.util.Locale
import kotlinx.coroutines.launch

class MembersAndTeamsAdapter(private val showPresence: Boolean,
                             val onTeamClicked : (Team) -> Unit,
                             val onMemberClicked : (Member) -> Unit) : RecyclerView.Adapter<BaseViewHolder<*>>() {

  enum class ViewType { HEADER_TEAM, TEAM, HEADER_MEMBER, MEMBER }
  data class TeamState(val team : Team, val isSelected : Boolean = false)
  data class MemberState(val member : Member, val teamNames : List<String>, val presence : MemberPresence, val isSelected : Boolean = false) {
    // Selection state is not part of equality
    override fun equals(other: Any?): Boolean =
      other is MemberState && member == other.member && teamNames == other.teamNames && presence == other.presence

    /**
     * Because isSelected is left out of equals, it must also stay out of the hash so that two
     * states that differ only in selection still hash alike.
     */
    override fun hashCode(): Int = (member.hashCode() * 31 + teamNames.hashCode()) * 31 + presence.hashCode()
  }

  /**
   * Mixes ViewType header markers with TeamState and MemberState entries; getItemViewType throws
   * for any other kind of entry.
   */
  private val data = mutableListOf<Any>()

  fun updateData(updatedStates : List<MemberState>, updatedTeams : List<TeamState>) {
    // Old team entries are removed, but the headers stay, so an existing teams header is still at
    // index 0.
    data.removeAll(data.filterIsInstance<TeamState>())
    if (updatedTeams.isEmpty()) data.remove(ViewType.HEADER_TEAM)
    else {
      if (!data.contains(ViewType.HEADER_TEAM)) data.add(0, ViewType.HEADER_TEAM)
      val sorted = updatedTeams.sortedBy { it.team.title.toLowerCase(Locale.getDefault()) }
      // Index 1 puts the teams right after their header and before the member block. For example,
      // after removal the list is [HEADER_TEAM, HEADER_MEMBER, m1]; adding [t1, t2] at index 1
      // gives [HEADER_TEAM, t1, t2, HEADER_MEMBER, m1].
      data.addAll(1, sorted)
    }

    data.removeAll(data.filterIsInstance<MemberState>())
    if (updatedStates.isEmpty()) data.remove(ViewType.HEADER_MEMBER)
    else {
      // The members header goes at the end, after the team block, and is added only when it is not
      // already there.
      if (!data.contains(ViewType.HEADER_MEMBER)) data.add(ViewType.HEADER_MEMBER)
      val sorted = updatedStates.sortedBy { it.member.fullName }
      data.addAll(sorted)
    }
    // Refreshes every row at once and gives no per-item change notices.
    notifyDataSetChanged()
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : BaseViewHolder<*> {
    val inflater = LayoutInflater.from(parent.context)
    // viewType is the ordinal returned by getItemViewType, so indexing values() gets the enum
    // back.
    return when (ViewType.values()[viewType]) {
      ViewType.HEADER_TEAM, ViewType.HEADER_MEMBER -> {
        val headerView = inflater.inflate(R.layout.section_title_item_layout, parent, false)
        HeaderViewHolder(headerView)
      }

      ViewType.TEAM -> {
        val teamView = inflater.inflate(R.layout.members_and_teams_list_item_layout, parent, false)
        TeamViewHolder(teamView)
      }

      ViewType.MEMBER -> {
        val memberView = inflater.inflate(R.layout.members_and_teams_list_item_layout, parent, false)
        MemberViewHolder(memberView)
      }
    }
  }

  override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
    when (holder) {
      is HeaderViewHolder -> {
        val item = data[position]
        // Both headers share one holder type, so the title is chosen by which marker is at this
        // position.
        if (item == ViewType.HEADER_TEAM) holder.bind(getString(R.string.teams))
        else if (item == ViewType.HEADER_MEMBER) holder.bind(getString(R.string.members))
      }
      is TeamViewHolder -> holder.bind(data[position] as TeamState)
      is MemberViewHolder -> holder.bind(data[position] as MemberState)
    }
  }

  override fun getItemCount(): Int = data.size

  override fun getItemViewType(position: Int): Int {
    val item = data[position]
    return when (item) {
      ViewType.HEADER_TEAM -> ViewType.HEADER_TEAM.ordinal
      ViewType.HEADER_MEMBER -> ViewType.HEADER_MEMBER.ordinal
      is TeamState -> ViewType.TEAM.ordinal
      is MemberState -> ViewType.MEMBER.ordinal
      else -> throw IllegalArgumentException("Invalid data type ${data[position]::class.java}")
    }
  }

  // Header Holder

  inner class HeaderViewHolder(view : View) : BaseViewHolder<String>(view) {
    override fun bind(item: String) {
      itemView.findViewById<TextView>(R.id.section_title_name_textView).text = item
    }
  }

  // Team Holder

  inner class TeamViewHolder(view : View) : BaseViewHolder<TeamState>(view) {
    /**
     * Each bind cancels this job before it launches the avatar load on the UI dispatcher, so work
     * started for an item that this recycled holder showed earlier is cancelled first.
     */
    private val parentJob = ParentJob()

    override fun bind(item: TeamState) {
      // For a team with 3 members this gives "3 " followed by the members string.
      val members = "${item.team.members.size.toString()} ${getString(R.string.members)}"

      parentJob.cancel()
      parentJob.scope(CoroutineDispatchers.UI).launch {
        itemView.findViewById<AvatarView>(R.id.members_and_teams_list_item_avatarView).setTeam(item.team)
      }

      itemView.setOnClickListener { onTeamClicked.invoke(item.team) }

      itemView.findViewById<AppCompatTextView>(R.id.members_and_teams_list_item_title_textView).text = item.team.title
      itemView.findViewById<AppCompatTextView>(R.id.members_and_teams_list_item_details_textView).text = members
      itemView.findViewById<ImageView>(R.id.members_and_teams_list_item_check_imageView).isVisible = item.isSelected
    }
  }

  // Member Holder
  inner class MemberViewHolder(view : View) : BaseViewHolder<MemberState>(view) {
    private val parentJob = ParentJob()

    override fun bind(item : MemberState) {
      parentJob.cancel()
      parentJob.scope(CoroutineDispatchers.UI).launch {
        itemView.findViewById<AvatarView>(R.id.members_and_teams_list_item_avatarView).setMember(item.member)
      }

      itemView.setOnClickListener { onMemberClicked.invoke(item.member) }

      itemView.findViewById<AppCompatTextView>(R.id.members_and_teams_list_item_title_textView).text = item.member.fullName
      itemView.findViewById<ImageView>(R.id.members_and_teams_list_item_check_imageView).isVisible = item.isSelected

      // The details view is shared by recycled rows, so it is hidden or shown again on every bind.
      when {
        item.teamNames.isEmpty() -> {
          itemView.findViewById<AppCompatTextView>(R.id.members_and_teams_list_item_details_textView).isVisible = false
        }
        else -> {
          itemView.findViewById<AppCompatTextView>(R.id.members_and_teams_list_item_details_textView).let {
            it.isVisible = true
            // The names sort in natural String order, so ["b", "A"] becomes "A, b".
            it.text = item.teamNames.sorted().joinToString(separator = ", ")
          }
        }
      }

      // The presence icon is drawn at the start of the details text; when showPresence is false,
      // no icon is set here.
      if (showPresence) {
        val icon = when(item.presence.memberConnectionType) {
          MemberPresence.MemberConnectionType.NONE, MemberPresence.MemberConnectionType.DISCONNECTED -> R.drawable.ic_cloud_no_network
          // A connected member gets an icon chosen by memberType; the NONE type shows the error
          // outline.
          MemberPresence.MemberConnectionType.SERVER, MemberPresence.MemberConnectionType.P2P -> when(item.presence.memberType) {
            MemberPresence.MemberType.NONE -> R.drawable.eaf_error_outline_black_24dp
            MemberPresence.MemberType.RESPONDER -> R.drawable.ic_mobile_device
            MemberPresence.MemberType.MANAGER -> R.drawable.ic_computer_monitor
            MemberPresence.MemberType.BOTH -> R.drawable.ic_computer_monitor_and_mobile_device
          }
        }
        // The zeros leave the top, end and bottom of the text without drawables.
        itemView.findViewById<AppCompatTextView>(R.id.members_and_teams_list_item_details_textView).setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
      }
    }
  }
}
