/*
 * Declares the contract for a single mission server connection. Callers connect with a Mission,
 * follow connection and sync progress through state flows, and receive updates, tasks, location
 * tracks, messages and reports as flows. They push entities back through suspending send methods
 * that return the same entity type. Unlike AggregateServerMediator, it exposes ConnectionState and
 * SyncState directly and adds location tracks, but it has no settings and no server-kind status.
 */
package com.esri.responder.tennineone.architecture.network.missionServer

import com.esri.responder.tennineone.architecture.database.entity.common.SyncState
import com.esri.responder.tennineone.architecture.database.entity.common.enums.ConnectionState
import com.esri.responder.tennineone.architecture.database.entity.mission.LocationTrack
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.MissionUpdate

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface MissionServerMediator {
    /**
     * Nullable, so callers must handle the case where no mission is set.
     */
    val connectedMission: Mission?

    val serverConnectionState: StateFlow<ConnectionState>
    val serverSyncProgress: StateFlow<SyncState>

    val missionMemberPresence: StateFlow<Set<MemberPresence>>
    val presenceState: StateFlow<MemberPresence>

    val receivedUpdates: Flow<MissionUpdate>
    val receivedTasks: Flow<Task>
    val receivedLocationTracks : Flow<LocationTrack>
    val receivedMessages: Flow<Message>
    val receivedReports: Flow<Report>

    suspend fun sendTask(task: Task): Task
    suspend fun sendLocationTrack(locationTrack: LocationTrack) : LocationTrack
    suspend fun sendMessage(message: Message): Message
    suspend fun sendReport(report: Report): Report

    /**
     * Sends a task and its report in one call and returns both as a pair, in the same order.
     */
    suspend fun sendTaskWithReport(task: Task, report: Report): Pair<Task, Report>

    suspend fun sendMemberPresence(presence: MemberPresence): MemberPresence

    /**
     * Takes the mission to connect to; disconnect takes no argument.
     */
    fun connect(mission: Mission)
    fun disconnect()
}
