/*
 * Declares the contract for a mission connection that may run against either a Responder server or
 * a peer-to-peer server. Callers connect with a Mission and watch serverStatus to learn which kind
 * is active. They collect the incoming update, task, message and report flows, and push entities
 * through the suspending send methods, each of which returns an entity of the type it was given.
 */
package com.esri.responder.tennineone.architecture.network.missionServer

import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerSettings
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.MissionUpdate

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface AggregateServerMediator {
    /**
     * Disconnected is a single object, while the two connected cases each carry the mission they
     * serve, so a mission is available from this status only while connected.
     */
    sealed class ServerStatus {
        class ResponderServer(val mission: Mission) : ServerStatus()
        class P2PServer(val mission: Mission) : ServerStatus()
        object Disconnected: ServerStatus()
    }

    val serverStatus: StateFlow<ServerStatus>

    val missionMemberPresence: StateFlow<Set<MemberPresence>>
    val presenceState: StateFlow<MemberPresence>

    val missionUpdates: Flow<MissionUpdate>
    val missionTasks: Flow<Task>
    val missionMessages: Flow<Message>
    val missionReports: Flow<Report>

    fun connect(mission: Mission)
    fun disconnect()

    /**
     * Mutable, so the server settings can be replaced through this property at any time.
     */
    var settings: ServerSettings

    suspend fun sendTask(task: Task): Task
    suspend fun sendMessage(message: Message): Message
    suspend fun sendReport(report: Report): Report

    /**
     * Sends a task together with its report in one call and returns both as a pair.
     */
    suspend fun sendTaskWithReport(task: Task, report: Report): Pair<Task, Report>

    suspend fun sendMemberPresence(presence: MemberPresence): MemberPresence
}
