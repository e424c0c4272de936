/*
 * Helpers over the Responder database and session repository that delete or filter a mission's
 * reports and chat messages, look up the current mission and signed-in member from session info,
 * build and split chat conversation keys, and convert between Team and TeamInfo. The JvmName
 * functions expose the same calls to Java.
 */
package com.esri.responder.tennineone.common.util

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.common.TeamInfo
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import org.koin.java.KoinJavaComponent

/**
 * Project-specific database helper functions.
 * Use this file to add utility functions that use the database
 */

fun ResponderDatabaseMediator.MissionItemDao<Report>.deleteAll(missionId: String, reportId: String) {
    // Loads all reports of the mission, keeps those whose reportFormId equals reportId, and
    // deletes them by id in one call; with no match the id set is empty.
    deleteByIds(getAllByMissionId(missionId).filter { it.reportFormId == reportId }.map { it.id }.toSet())
}

/**
 * Function that returns the current mission
 * [ResponderDatabaseMediator]
 */
fun ResponderDatabaseMediator.currentMission(): Mission? {
    // The repository comes from Koin on each call; the result is null when there is no session or
    // no current mission id.
    val sessionInfoRepository = KoinJavaComponent.get<ResponderSessionInfoRepository>(ResponderSessionInfoRepository::class.java)
    return sessionInfoRepository.sessionInfo?.currentMissionId?.let { missionDao.getById(it) }
}

/**
 * Throws NullPointerException when sessionInfo is null, so an active session is required.
 */
fun ResponderSessionInfoRepository.selfMember(): Member = sessionInfo!!.currentUser

@JvmName("selfMemberOf") fun selfMember(repository: ResponderSessionInfoRepository) = repository.selfMember()

fun ResponderDatabaseMediator.MissionItemDao<Message>.getAllMessagesByConversationKey(
    missionId: String,
    conversationKey: String
): Set<Message> = getAllByMissionId(missionId).filter {
    it.chatConversationKey == conversationKey
}.toSet()

/**
 * Unique string based on all the participants
 */
fun getConversationKey(senderUserName: String, receiverUserNames: Set<String>, teams: Set<TeamInfo>): String {
    val participants = receiverUserNames.toMutableList()
    val teamIds = teams.map { it.id }.toSet()

    if (!participants.contains(senderUserName)) {
        if (participants.isEmpty()) {
            // Without direct receivers the sender is only included when belonging to one of the teams
            if (teams.any { it.members.contains(senderUserName) }) {
                participants.add(senderUserName)
            }
        } else {
            participants.add(senderUserName)
        }
    }

    // Names and ids are sorted so input order doesn't change the key. For example, sender "bob",
    // receivers {"amy"} and team "t2" give "amy,bob|t2", while no receivers with bob outside the
    // team gives "|t2".
    return participants.sorted().joinToString(",") + "|" + teamIds.sorted().joinToString(",")
}

/**
 * Splits on both comma and bar, so "amy,bob|t2" becomes [amy, bob, t2], mixing names with team
 * ids.
 */
fun String.toChatParticipantsInfo(): List<String> = split(",", "|", ignoreCase = true).filter { it.isNotBlank() }

fun Team.toTeamInfo() = TeamInfo(id, title, members)
/**
 * The fourth Team argument is passed as an empty string.
 */
fun TeamInfo.toTeam(missionId: String) = Team(id, missionId, title, "", members)
fun Collection<Team>.toTeamInfos() = map { TeamInfo(it.id, it.title, it.members) }.toSet()
@JvmName("toTeamInfoOf") fun toTeamInfo(team: Team) = team.toTeamInfo()
@JvmName("toTeamInfosOf") fun toTeamInfos(teams: Collection<Team>) = teams.toTeamInfos()

fun Member.toDefaultPresence() = MemberPresence(
    memberUserName = userName
)
