/*
 * Filters collections of teams, members and adapter member states, either by a case-insensitive
 * name match or by membership in a given team. Each function walks the receiver in iteration order
 * and copies the matches into a new list, leaving the input untouched. The top-level overloads
 * marked with @JvmName delegate to the extension forms, so Java callers get static methods.
 */
package com.esri.responder.tennineone.common.util

import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.common.view.recyclerView.MembersAndTeamsAdapter

/**
 * Spaces are stripped from both the title and the term, so "Unit 4" matches a search for "unit4".
 * An empty or all-space term matches every team.
 */
fun Collection<Team>.searchTeamsByName(searchTerm: String): List<Team> {
    val teams = mutableListOf<Team>()

    this.forEach {
        if (it.title.replace(" ", "").contains(searchTerm.replace(" ", ""), ignoreCase = true))
            teams.add(it)
    }

    return teams
}

@JvmName("searchTeamsByNameIn") fun searchTeamsByName(teams: Collection<Team>, searchTerm: String) = teams.searchTeamsByName(searchTerm)

/**
 * First and last names are joined with no separator, and only the term loses its spaces, so a
 * search for "Jane Doe" is compared as "JaneDoe".
 */
fun Collection<Member>.searchMembersByName(searchTerm: String): List<Member> {
    val members = mutableListOf<Member>()

    this.forEach {
        if ("${it.firstName}${it.lastName}".contains(searchTerm.replace(" ", ""), ignoreCase = true))
            members.add(it)
    }

    return members
}

@JvmName("searchMembersByNameIn") fun searchMembersByName(members: Collection<Member>, searchTerm: String) = members.searchMembersByName(searchTerm)

/**
 * A member matches when its userName appears in the team's members collection.
 */
fun Collection<Member>.searchMembersByTeam(team: Team): List<Member> {
    val members = mutableListOf<Member>()

    this.forEach {
        if (team.members.contains(it.userName))
            members.add(it)
    }

    return members
}

fun Collection<MembersAndTeamsAdapter.MemberState>.searchMemberStatesByName(searchTerm: String): List<MembersAndTeamsAdapter.MemberState> {
    val members = mutableListOf<MembersAndTeamsAdapter.MemberState>()

    this.forEach {
        if ("${it.member.firstName}${it.member.lastName}".contains(searchTerm.replace(" ", ""), ignoreCase = true))
            members.add(it)
    }

    return members
}

/**
 * Applies the same rule as searchMembersByTeam to the member wrapped in each state.
 */
fun Collection<MembersAndTeamsAdapter.MemberState>.searchMemberStatesByTeam(team: Team): List<MembersAndTeamsAdapter.MemberState> {
    val members = mutableListOf<MembersAndTeamsAdapter.MemberState>()

    this.forEach {
        if (team.members.contains(it.member.userName))
            members.add(it)
    }

    return members
}

@JvmName("searchMemberStatesByTeamIn")
fun searchMemberStatesByTeam(memberStates: Collection<MembersAndTeamsAdapter.MemberState>, team: Team) =
    memberStates.searchMemberStatesByTeam(team)
