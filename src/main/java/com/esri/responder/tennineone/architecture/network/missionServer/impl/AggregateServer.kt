/*
 * AggregateServer sends mission traffic to one of two MissionServerMediator instances, the mission
 * server or the peer-to-peer server, and merges what they produce into one set of flows. The value
 * of statusStream is the switch: each send reads it once, calls the matching server, and answers
 * locally when disconnected or when the call throws. connect swaps in a fresh LocationTrackTool
 * and restarts every background coroutine under parentJob. It then starts the tool and launches
 * the connect job on the NETWORK dispatcher. disconnect cancels those coroutines, reports
 * Disconnected, disconnects each server that holds a mission and drops the tool.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.mission.LocationTrack
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.missionServer.AggregateServerMediator
import com.esri.responder.tennineone.architecture.network.missionServer.AggregateServerMediator.ServerStatus
import com.esri.responder.tennineone.architecture.network.missionServer.MissionServerMediator
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerSettings
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.MissionUpdate
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.esri.responder.tennineone.common.util.selfMember

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds references to mission servers.
 */
class AggregateServer(
    val db: ResponderDatabaseMediator,
    val missionServer: MissionServerMediator,
    val p2pServer: MissionServerMediator
): AggregateServerMediator {

    /**
     * Kept even while no tool exists, so connect can hand the latest settings to the tool it
     * creates.
     */
    private var serverSettings: ServerSettings = ServerSettings()
    /**
     * Null before the first connect and after disconnect, so a settings change in those gaps is
     * only stored here.
     */
    internal var locationTrackTool: LocationTrackTool? = null
    /**
     * Every background coroutine is launched through this, so one cancel stops all of them
     * together.
     */
    private val parentJob = ParentJob()

    /**
     * Starts as Disconnected, so any send made before connect returns a local copy marked as not
     * stored on the server.
     */
    internal val statusStream = MutableStateFlow<ServerStatus>(ServerStatus.Disconnected)
    /**
     * Starts with a DISCONNECTED presence so collectors have a value before any server reports
     * one.
     */
    internal val presenceStream = MutableStateFlow<MemberPresence>(
        MemberPresence(memberConnectionType = MemberPresence.MemberConnectionType.DISCONNECTED)
    )
    /**
     * Starts as an empty set and is replaced whole on each emit, not merged.
     */
    internal val missionMembersPresenceStream = MutableStateFlow(setOf<MemberPresence>())
    /**
     * A MutableSharedFlow with default arguments has no replay or buffer, so emit waits for
     * current subscribers and an item emitted with no subscribers is dropped.
     */
    internal val missionUpdateStream = MutableSharedFlow<MissionUpdate>()
    internal val messageStream = MutableSharedFlow<Message>()
    internal val taskStream = MutableSharedFlow<Task>()
    internal val reportStream = MutableSharedFlow<Report>()

    /**
     * These read-only views hand out the backing streams without their mutable type, so callers
     * cannot emit into them.
     */
    override val serverStatus: StateFlow<ServerStatus> = statusStream
    override val presenceState: StateFlow<MemberPresence> = presenceStream
    override val missionMemberPresence: StateFlow<Set<MemberPresence>> = missionMembersPresenceStream
    override val missionUpdates: SharedFlow<MissionUpdate> = missionUpdateStream
    override val missionMessages: Flow<Message> = messageStream
    override val missionTasks: Flow<Task> = taskStream
    override val missionReports: Flow<Report> = reportStream

    override var settings: ServerSettings
        get() = serverSettings
        set(settings) {
            // The value is stored before it is forwarded, so a tool created later by connect still
            // receives it.
            serverSettings = settings
            locationTrackTool?.updateSettings(settings)
        }

    override fun connect(mission: Mission) {
        // Stops any tool from an earlier connect before replacing it, so two tools never track at
        // once.
        locationTrackTool?.stop()
        // The session repository is looked up from Koin on each connect to build the self member
        // for the new tool.
        val sessionRepository = KoinInjector.koin().get<ResponderSessionInfoRepository>()
        val selfMember = sessionRepository.selfMember()
        // Settings are applied before start, so the first tracked location already uses them.
        locationTrackTool = LocationTrackTool(mission, selfMember).apply { updateSettings(serverSettings) }
        // monitorConnections cancels parentJob before it relaunches the collectors. That is why
        // the connect job is launched afterwards: launched earlier, it would be cancelled at once.
        monitorConnections(mission)
        locationTrackTool?.start()
        parentJob.scope(CoroutineDispatchers.NETWORK).launch { connectJob(mission) }
    }

    override fun disconnect() {
        // Cancelling first stops the forwarding collectors before the servers are disconnected, so
        // they cannot push stale items into the merged streams.
        parentJob.cancel()
        statusStream.emitWithContext(ServerStatus.Disconnected, CoroutineDispatchers.NETWORK)
        // Only a server that currently has a connected mission is told to disconnect.
        if (missionServer.connectedMission != null) missionServer.disconnect()
        if (p2pServer.connectedMission != null) p2pServer.disconnect()
        locationTrackTool?.stop()
        locationTrackTool = null
    }

    /**
     * runCatching turns any failure into the unstored copy. For example, with status P2PServer a
     * throwing p2pServer call returns the presence with isStoredOnServer = false.
     */
    override suspend fun sendMemberPresence(presence: MemberPresence): MemberPresence {
        return runCatching {
            when (statusStream.value) {
                is ServerStatus.ResponderServer -> missionServer.sendMemberPresence(presence)
                is ServerStatus.P2PServer -> p2pServer.sendMemberPresence(presence)
                is ServerStatus.Disconnected -> presence.copy(isStoredOnServer = false)
            }
        }.getOrDefault(presence.copy(isStoredOnServer = false))
    }

    /**
     * Uses the same routing as sendMemberPresence. It is internal and not part of
     * AggregateServerMediator.
     */
    internal suspend fun sendLocationTrack(locationTrack: LocationTrack): LocationTrack {
        return runCatching {
            when (statusStream.value) {
                is ServerStatus.ResponderServer -> missionServer.sendLocationTrack(locationTrack)
                is ServerStatus.P2PServer -> p2pServer.sendLocationTrack(locationTrack)
                is ServerStatus.Disconnected -> locationTrack.copy(isStoredOnServer = false)
            }
        }.getOrDefault(locationTrack.copy(isStoredOnServer = false))
    }

    /**
     * An unsent message is also reset to unread, in addition to unsynced.
     */
    override suspend fun sendMessage(message: Message): Message {
        // Both the Disconnected branch and the failure default mark the message as unread as well
        // as unstored, so it is treated as not yet sent.
        return runCatching {
            when (statusStream.value) {
                is ServerStatus.ResponderServer -> missionServer.sendMessage(message)
                is ServerStatus.P2PServer -> p2pServer.sendMessage(message)
                is ServerStatus.Disconnected -> message.copy(isUnread = true, isMessageStoredOnServer = false)
            }
        }.getOrDefault(message.copy(isUnread = true, isMessageStoredOnServer = false))
    }

    override suspend fun sendTask(task: Task): Task {
        return runCatching {
            when (statusStream.value) {
                is ServerStatus.ResponderServer -> missionServer.sendTask(task)
                is ServerStatus.P2PServer -> p2pServer.sendTask(task)
                is ServerStatus.Disconnected -> task.copy(isStoredOnServer = false)
            }
        }.getOrDefault(task.copy(isStoredOnServer = false))
    }

    override suspend fun sendReport(report: Report): Report {
        return runCatching {
            when (statusStream.value) {
                is ServerStatus.ResponderServer -> missionServer.sendReport(report)
                is ServerStatus.P2PServer -> p2pServer.sendReport(report)
                is ServerStatus.Disconnected -> report.copy(isStoredOnServer = false)
            }
        }.getOrDefault(report.copy(isStoredOnServer = false))
    }

    /**
     * One call sends the pair. Any failure returns both copies marked unstored, even if only one
     * part was rejected.
     */
    override suspend fun sendTaskWithReport(task: Task, report: Report): Pair<Task, Report> {
        return runCatching {
            when (statusStream.value) {
                is ServerStatus.ResponderServer -> missionServer.sendTaskWithReport(task, report)
                is ServerStatus.P2PServer -> p2pServer.sendTaskWithReport(task, report)
                is ServerStatus.Disconnected -> task.copy(isStoredOnServer = false) to report.copy(isStoredOnServer = false)
            }
        }.getOrDefault(task.copy(isStoredOnServer = false) to report.copy(isStoredOnServer = false))
    }

    /**
     * Cancels the previous set of jobs so that reconnecting does not leave duplicate collectors
     * emitting into the same streams.
     */
    private fun monitorConnections(mission: Mission) {
        parentJob.cancel()

        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch { presenceMonitorJob() }
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch { locationTrackServerJob() }
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch { serverStatusJob() }
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch { serverConnectionStatesJob(mission) }

        // These three jobs feed presence. The member-set job switches its source as the status
        // changes.
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch { missionServerPresenceJob() }
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch { p2pServerPresenceJob() }
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch { missionMemberPresenceJob() }

        // These jobs forward updates, messages, tasks and reports from the servers into the merged
        // streams.
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch { missionUpdatesJob() }
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch { p2pUpdatesJob() }
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch { missionServerMessagesJob() }
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch { p2pMessagesJob() }
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch { missionServerTasksJob() }
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch { receivedReportsJob() }

        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch { locationTracksJob() }
    }

    /**
     * Switches between the mission server and the peer-to-peer server as the mission server's
     * reachability changes.
     */
    private suspend fun connectJob(mission: Mission) = AggregateServerConnect(this, mission).run()

    // Status changes start or stop the presence monitor and tell the location track tool.
    private suspend fun presenceMonitorJob() = AggregateServerMonitorConnections(this).run()

    /**
     * Hands every status value, including the current one on subscription, to a
     * ServerStatusCollector built on this instance.
     */
    private suspend fun locationTrackServerJob() = statusStream.collect(ServerStatusCollector(this))

    private suspend fun serverStatusJob() = monitorServerStatus()

    private suspend fun serverConnectionStatesJob(mission: Mission) = monitorServerConnectionStates(mission)

    private suspend fun missionServerPresenceJob() = forwardMissionServerPresence()

    private suspend fun p2pServerPresenceJob() = forwardP2pServerPresence()

    /**
     * Forward member presence from whichever server is active; nothing is forwarded while
     * disconnected, where monitorServerConnectionStates has already cleared the set.
     */
    private suspend fun missionMemberPresenceJob() {
        // collectLatest cancels the inner collect whenever the status changes. For example, moving
        // from ResponderServer to P2PServer stops forwarding mission server presence before p2p
        // presence is collected.
        statusStream.collectLatest { status ->
            when (status) {
                is ServerStatus.ResponderServer -> missionServer.missionMemberPresence.collect {
                    missionMembersPresenceStream.emit(it)
                }
                is ServerStatus.P2PServer -> p2pServer.missionMemberPresence.collect {
                    missionMembersPresenceStream.emit(it)
                }
                is ServerStatus.Disconnected -> Unit
            }
        }
    }

    private suspend fun missionUpdatesJob() = monitorMissionUpdates()

    private suspend fun p2pUpdatesJob() = monitorP2pUpdates()

    /**
     * Forward mission server messages while connected to the mission server.
     */
    private suspend fun missionServerMessagesJob() {
        // Collects for the whole connection and checks the status once per message. A message that
        // arrives while the status is P2PServer or Disconnected is dropped, not queued.
        missionServer.receivedMessages.collect {
            if (statusStream.value is ServerStatus.ResponderServer) {
                messageStream.emit(it)
            }
        }
    }

    private suspend fun p2pMessagesJob() = AggregateServerMonitorMessages(this).run()

    private suspend fun missionServerTasksJob() = AggregateServerMonitorTasks(this).run()

    private suspend fun receivedReportsJob() = monitorReceivedReports()

    private suspend fun locationTracksJob() = monitorLocationTracks()
}
