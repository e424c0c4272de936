/*
 * Declares the app-facing network API: StateFlows of connectivity, server status and member
 * presence, a Flow of mission updates, and suspend calls that fetch or send mission data, grouped
 * by area. Every call except getMemberPresence takes a shouldSaveResult flag that defaults to
 * true, so callers pass false only to opt out. Fetches are scoped by missionId, while send and
 * update calls take the entity itself and return the server's version.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork

import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.LocationTrack
import com.esri.responder.tennineone.architecture.database.entity.mission.Material
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.OfflineMapArea
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.network.missionServer.AggregateServerMediator
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.MissionUpdate

import java.time.Instant

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface ResponderNetworkMediator {

    /*
    SERVER ADMINISTRATION
     */

    val missionServerConnectivity: StateFlow<Boolean>

    /**
     * Kept separate from missionServerConnectivity, so either link can be up while the other is
     * down.
     */
    val portalConnectivity: StateFlow<Boolean>

    val serverStatus: StateFlow<AggregateServerMediator.ServerStatus>

    val missionMemberPresence: StateFlow<Set<MemberPresence>>

    /**
     * A plain Flow rather than a StateFlow, so there is no current value to read; callers only
     * receive what is emitted while they collect.
     */
    val missionUpdates: Flow<MissionUpdate>

    /**
     * Returns a List for one mission, while missionMemberPresence holds a Set.
     */
    suspend fun getMemberPresence(missionId: String): List<MemberPresence>

    /*
    MISSION ROOT
    */

    suspend fun getMissions(shouldSaveResult: Boolean = true): List<Mission>

    /**
     * The return type is non-null, so a missing mission cannot be reported as a null result.
     */
    suspend fun getMission(missionId: String, shouldSaveResult: Boolean = true): Mission

    /**
     * Attachments are selected by both mission and Attachment.Source.
     */
    suspend fun getAttachments(missionId: String, source: Attachment.Source, shouldSaveResult: Boolean = true): Set<Attachment>

    /**
     * Sends a batch of tracks and returns them in a map keyed by String.
     */
    suspend fun sendLocationTracks(missionId: String, items: List<LocationTrack>, shouldSaveResult: Boolean = true): Map<String, LocationTrack>

    suspend fun getMissionMapAreas(missionId: String, shouldSaveResult: Boolean = true): List<OfflineMapArea>

    /*
    MATERIALS
    */

    suspend fun getMissionMaterials(missionId: String, shouldSaveResult: Boolean = true): List<Material>

    /*
    MEMBERS & TEAMS
    */

    suspend fun getMissionMembers(missionId: String, shouldSaveResult: Boolean = true): List<Member>

    /**
     * Teams and members come from separate calls, so loading both takes two requests.
     */
    suspend fun getMissionTeams(missionId: String, shouldSaveResult: Boolean = true): List<Team>

    /*
    MESSAGES
     */

    suspend fun getMessages(
        missionId: String,
        since: Instant,
        until: Instant,
        isSyncOnly: Boolean = false,
        shouldSaveResult: Boolean = true
    ): Set<Message>

    /**
     * Returns a Message, so callers should use the returned value rather than the one they passed
     * in.
     */
    suspend fun sendMessage(message: Message, shouldSaveResult: Boolean = true): Message

    /*
    REPORTS
    */

    suspend fun sendReport(report: Report, shouldSaveResult: Boolean = true): Report

    /**
     * Returns the task and report as a Pair, so one call hands back both results together.
     */
    suspend fun completeTaskWithReport(task: Task, report: Report, shouldSaveResult: Boolean = true): Pair<Task, Report>

    /**
     * Needs the ReportForm set as input, which getReportForms can supply.
     */
    suspend fun getReports(missionId: String, reportForms: Set<ReportForm>, shouldSaveResult: Boolean = true): Set<Report>

    suspend fun getReportForms(missionId: String, shouldSaveResult: Boolean = true): Set<ReportForm>

    /*
    TASKS
    */

    suspend fun updateTask(task: Task, shouldSaveResult: Boolean = true): Task

    /**
     * Returns a Set, while members, teams and materials come back as Lists.
     */
    suspend fun getTasks(missionId: String, shouldSaveResult: Boolean = true): Set<Task>
}
