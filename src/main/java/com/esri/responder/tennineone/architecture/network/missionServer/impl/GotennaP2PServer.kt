/*
 * Stands in for a mission server by using a goTenna Bluetooth link: outgoing location tracks go
 * over the radio, and tracks, messages, tasks and reports are all written to the local database
 * with their stored-on-server flags set to false. connect() starts three coroutines under one
 * ParentJob. The first maps goTenna connection states onto the connection stream and this user's
 * own presence. The second feeds received tracks into the track stream and the presence set of
 * other members. The third ages that set every 30 seconds. presenceMutex serializes the two
 * coroutines that rewrite the set, and disconnect() cancels the ParentJob and resets the streams.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import android.util.Log
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.common.SyncState
import com.esri.responder.tennineone.architecture.database.entity.common.enums.ConnectionState
import com.esri.responder.tennineone.architecture.database.entity.mission.LocationTrack
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.network.missionServer.MissionServerMediator
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.MissionUpdate
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers.COMPUTATION
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers.NETWORK
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.util.DateFormatType
import com.esri.responder.tennineone.common.util.selfMember
import com.esri.responder.tennineone.common.util.formatDate
import com.esri.responder.tennineone.common.util.formatLocation
import com.esri.responder.tennineone.common.util.isNowOrBefore
import com.esri.responder.tennineone.feature.bluetooth.BluetoothMediator
import com.esri.responder.tennineone.feature.bluetooth.goTenna.GoTennaListener
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GotennaP2PServer internal constructor(
    private val db: ResponderDatabaseMediator,
    private val sessionInfoRepo: ResponderSessionInfoRepository,
    private val goTenna: BluetoothMediator
) : MissionServerMediator {

    /**
     * Set by connect() and cleared by disconnect(); callers can only read it.
     */
    override var connectedMission: Mission? = null
        private set

    /**
     * Resolved once per connect(); its userName keeps this device's own tracks out of the presence
     * set of other members.
     */
    private var connectedUser: Member? = null

    /**
     * Every coroutine launched by connect() runs in a scope from this job, so the cancel in
     * disconnect() stops all collectors and the stale-time loop together.
     */
    private val parentJob = ParentJob()

    companion object {
        const val TAG = "GotennaP2PServer"
    }

    /**
     * State Management
     */

    private val connectionStream: MutableStateFlow<ConnectionState> =
        MutableStateFlow(ConnectionState.DISCONNECTED)

    /**
     * This user's own presence; it starts as a default MemberPresence() and is reset to one on
     * disconnect().
     */
    private val memberStatusStateStream: MutableStateFlow<MemberPresence> =
        MutableStateFlow(MemberPresence())

    /**
     * Typed as SyncState.Idle, so it can only ever hold Idle; nothing here emits to it.
     */
    private val serverSyncStream: MutableStateFlow<SyncState.Idle> =
        MutableStateFlow(SyncState.Idle)

    /**
     * Presence of other mission members, one entry per username; the track and stale-time paths
     * only rewrite it while holding presenceMutex.
     */
    private val presenceStream: MutableStateFlow<Set<MemberPresence>> =
        MutableStateFlow(emptySet())

    private val presenceMutex = Mutex()

    /**
     * Built with default settings (no replay, no buffer), so emit suspends until current
     * collectors take the value, and values emitted with no collectors are lost; of these shared
     * flows only trackStream is emitted to in this class.
     */
    private val updateStream: MutableSharedFlow<MissionUpdate> =
        MutableSharedFlow()

    private val trackStream: MutableSharedFlow<LocationTrack> =
        MutableSharedFlow()

    private val messageStream: MutableSharedFlow<Message> =
        MutableSharedFlow()

    private val taskStream: MutableSharedFlow<Task> =
        MutableSharedFlow()

    private val reportStream: MutableSharedFlow<Report> =
        MutableSharedFlow()

    override val serverConnectionState: StateFlow<ConnectionState> = connectionStream

    override val presenceState: StateFlow<MemberPresence> = memberStatusStateStream

    override val serverSyncProgress: StateFlow<SyncState> = serverSyncStream

    override val missionMemberPresence: StateFlow<Set<MemberPresence>> = presenceStream

    override val receivedLocationTracks: SharedFlow<LocationTrack> = trackStream

    override val receivedUpdates: SharedFlow<MissionUpdate> = updateStream

    override val receivedMessages: Flow<Message> = messageStream

    override val receivedTasks: SharedFlow<Task> = taskStream

    override val receivedReports: SharedFlow<Report> = reportStream

    /**
     * connect() then disconnect() is the only supported lifecycle; a second connect() first tears
     * down the previous session.
     */
    override fun connect(mission: Mission) {
        // Cancelling the previous ParentJob stops old collectors before new ones are launched, so
        // two sessions never feed the same streams.
        if (connectedMission != null) disconnect()

        val user = selfMember(sessionInfoRepo).also { connectedUser = it }

        connectedMission = mission

        // Only values that are GoTennaConnectionState are handled; any other emission from
        // connectionState is ignored.
        parentJob.scope(COMPUTATION).launch {
            goTenna.connectionState.collect { state ->
                if (state is GoTennaListener.GoTennaConnectionState) {
                    when (state) {
                        is GoTennaListener.GoTennaConnectionState.Connected -> {
                            // On Connected, own presence is rebuilt from scratch as a P2P
                            // RESPONDER with state NONE, so any state set earlier through
                            // sendMemberPresence is replaced.
                            connectionStream.emitWithContext(ConnectionState.CONNECTED, NETWORK)

                            memberStatusStateStream.emitWithContext(
                                MemberPresence(
                                    memberType = MemberPresence.MemberType.RESPONDER,
                                    memberUserName = user.userName,
                                    memberState = MemberPresence.MemberState.NONE,
                                    memberConnectionType = MemberPresence.MemberConnectionType.P2P,
                                    timeStamp = Instant.now(),
                                    locationTrack = null
                                ),
                                NETWORK
                            )
                        } else -> {
                            // Any other connection state keeps only the username; type, state and
                            // track fall back to MemberPresence defaults, and the connection type
                            // becomes DISCONNECTED.
                            val updateTime = Instant.now()
                            connectionStream.emitWithContext(ConnectionState.DISCONNECTED, NETWORK)

                            memberStatusStateStream.emitWithContext(
                                MemberPresence(
                                    memberUserName = memberStatusStateStream.value.memberUserName,
                                    memberConnectionType = MemberPresence.MemberConnectionType.DISCONNECTED,
                                    timeStamp = updateTime
                                ),
                                NETWORK
                            )
                        }
                    }
                }
            }
        }

        // The presence set of other members starts empty on each connect; disconnect() does not
        // clear it.
        presenceStream.emitWithContext(setOf(), NETWORK)

        // Only ReceivedTrack actions are processed; every other goTenna action is dropped here.
        parentJob.scope(NETWORK).launch {
            goTenna.actions.collect {
                when(it) {
                    is GoTennaListener.GoTennaMessage.ReceivedTrack -> {
                        processMessage(it)
                    }
                    else -> {}
                }
            }
        }

        parentJob.scope(COMPUTATION).launch { monitorPresenceStaleTimes() }
    }

    /**
     * Fields are cleared and jobs cancelled before the streams are reset, so no running collector
     * can overwrite the DISCONNECTED state afterwards.
     */
    override fun disconnect() {
        connectedUser = null
        connectedMission = null
        parentJob.cancel()

        connectionStream.emitWithContext(ConnectionState.DISCONNECTED, NETWORK)

        memberStatusStateStream.emitWithContext(
            MemberPresence(),
            NETWORK
        )
    }

    /**
     * Only memberState is taken from the argument; every other field comes from the current own
     * presence. For example, a current P2P/NONE presence with an argument of AVAILABLE is emitted
     * and returned as P2P/AVAILABLE. An argument with state NONE throws before anything is
     * emitted.
     */
    override suspend fun sendMemberPresence(memberPresence: MemberPresence): MemberPresence {
        if (memberPresence.memberState == MemberPresence.MemberState.NONE)
            throw UnsupportedOperationException("MemberState.NONE not supported")

        return memberStatusStateStream.value.copy(
            memberState = memberPresence.memberState
        ).also {
            Log.d(
                TAG,
                "MemberPresence: ${it.memberConnectionType.name} - ${it.memberState.name}"
            )

            memberStatusStateStream.emit(it)
        }
    }

    /**
     * Requires the injected BluetoothMediator to also be a GoTennaListener, or the cast below
     * throws ClassCastException.
     */
    override suspend fun sendLocationTrack(locationTrack: LocationTrack): LocationTrack {
        Log.d(
            TAG,
            "Stored LocationTrack:" +
                    "\nTimeStamp: ${formatDate(locationTrack.timestamp, DateFormatType.ARCGIS_QUERY_TIMESTAMP)}" +
                    "\nLocation: ${formatLocation(locationTrack.location)}"
        )

        // The original track is sent over the radio, while the copy with isStoredOnServer=false is
        // what gets stored and returned.
        return locationTrack.copy(isStoredOnServer = false).also {
            (goTenna as GoTennaListener).sendTrack(locationTrack)
            db.locationTrackDao.insertOrReplace(it)
        }
    }

    /**
     * Messages are not transmitted over goTenna; they are only saved locally with both message and
     * attachment flags false.
     */
    override suspend fun sendMessage(message: Message): Message {
        Log.d(
            TAG,
            "Stored Message: ${message.messageType.name}"
        )

        return message.copy(isMessageStoredOnServer = false, isAttachmentStoredOnServer = false).also { db.messageDao.insertOrReplace(it) }
    }

    /**
     * Like sendMessage, tasks are only saved locally and are never sent over the radio.
     */
    override suspend fun sendTask(task: Task): Task {
        Log.d(
            TAG,
            "Stored Task:" +
                    "\nTitle: ${task.title}" +
                    "\nStatus: ${task.status}" +
                    "\nAttachments Size: ${task.attachments.size}" +
                    "\nLocation: ${formatLocation(task.location)}"
        )

        return task.copy(isStoredOnServer = false).also { db.taskDao.insertOrReplace(it) }
    }

    /**
     * Reports are only saved locally, flagged as not stored on the server.
     */
    override suspend fun sendReport(report: Report): Report {
        Log.d(
            TAG,
            "Stored Report:" +
                    "\nAnswers: ${report.answers.joinToString(", ")}" +
                    "\nLocation: ${formatLocation(report.location)}"
        )

        return report.copy(isStoredOnServer = false).also { db.reportDao.insertOrReplace(it) }
    }

    /**
     * Two separate inserts, task first then report, each copied with isStoredOnServer=false.
     */
    override suspend fun sendTaskWithReport(task: Task, report: Report): Pair<Task, Report> {
        Log.d(
            TAG,
            "Stored TaskWithReport:" +
                    "\n=== Task ===" +
                    "\n\nTitle: ${task.title}" +
                    "\nStatus: ${task.status}" +
                    "\nAttachments Size: ${task.attachments.size}" +
                    "\nLocation: ${formatLocation(task.location)}" +
                    "\n=== Report ===" +
                    "\n\nAnswers: ${report.answers.joinToString(", ")}" +
                    "\nLocation: ${formatLocation(report.location)}"
        )

        val savedTask = task.copy(isStoredOnServer = false)
        val savedReport = report.copy(isStoredOnServer = false)

        db.taskDao.insertOrReplace(savedTask)
        db.reportDao.insertOrReplace(savedReport)

        return savedTask to savedReport
    }

    /**
     * Only received tracks have handling; all other message kinds are no-ops.
     */
    private suspend fun processMessage(message: GoTennaListener.GoTennaMessage) {
        when(message) {
            is GoTennaListener.GoTennaMessage.ReceivedTrack -> {
                processLocationTrack(message.locationTrack)
            }
            else -> {}
        }
    }

    /**
     * Every received track, including this user's own, goes to trackStream, but only other
     * members' tracks update the presence set.
     */
    private suspend fun processLocationTrack(track: LocationTrack) {
        withContext(NETWORK) {
            trackStream.emit(track)

            // After disconnect() connectedUser is null, so this comparison is against null and
            // every track would count as another member's.
            if (track.memberUsername != connectedUser?.userName)  {
                // Attempt to reduce MemberPresence information
                presenceMutex.withLock {
                    (presenceStream.value)
                        .reduce(track)
                        .also { reduced ->
                            // Update member statuses
                            presenceStream.emit(reduced)
                        }
                }
            }
        }
    }

    /**
     * The first pass runs 30 s after connect() and then every 30 s; the loop ends only when the
     * ParentJob is cancelled, because delay is cancellable.
     */
    private suspend fun monitorPresenceStaleTimes() {
        val timerIntervalMs = 30_000L
        delay(timerIntervalMs)

        while (true) {
            Log.d(TAG, "[Processing Stale Times]")

            presenceMutex.withLock {
                // missionMemberPresence is the same object as presenceStream, read here under the
                // same lock that the track path uses.
                missionMemberPresence.value
                    .reduce(Instant.now())
                    .also { reduced ->
                        presenceStream.emit(reduced)
                    }
            }
            delay(timerIntervalMs)
        }
    }

    /**
     * (private) reduces the list of MemberStatus information given a new Location Track
     */
    private fun Set<MemberPresence>.reduce(locationTrack: LocationTrack): Set<MemberPresence> {
        // Works on a mutable copy, so the receiver set is never changed. A known member gets the
        // new track, and its type is upgraded: NONE becomes RESPONDER, MANAGER becomes BOTH, and
        // BOTH or RESPONDER stay as they are. Its memberState and connection type stay unchanged.
        // An unknown username is added as an AVAILABLE P2P RESPONDER.
        return toMutableSet().also { presenceSet ->
            presenceSet
                .find { it.memberUserName ==  locationTrack.memberUsername }
                ?.also { current ->
                    val update = when (current.memberType) {
                        MemberPresence.MemberType.NONE -> current.copy(
                            memberType = MemberPresence.MemberType.RESPONDER,
                            locationTrack = locationTrack
                        )
                        MemberPresence.MemberType.MANAGER -> current.copy(
                            memberType = MemberPresence.MemberType.BOTH,
                            locationTrack = locationTrack
                        )
                        MemberPresence.MemberType.BOTH,
                        MemberPresence.MemberType.RESPONDER -> current.copy(
                            locationTrack = locationTrack
                        )
                    }
                    // MemberPresence compares by value, so the old entry must be removed by its
                    // old value before the updated copy is added; otherwise both would remain.
                    presenceSet.remove(current)
                    presenceSet.add(update)
                }
                ?: run {
                    // Track is from an unknown member, so add a new entry
                    presenceSet.add(
                        MemberPresence(
                            memberType = MemberPresence.MemberType.RESPONDER,
                            memberUserName = locationTrack.memberUsername,
                            memberState = MemberPresence.MemberState.AVAILABLE,
                            memberConnectionType = MemberPresence.MemberConnectionType.P2P,
                            locationTrack = locationTrack
                        )
                    )
                }
        }
    }

    /**
     * (private) Adjusts [MemberPresence.MemberType] by reducing the model if the [LocationTrack] is stale (> 5 minutes old)
     *
     * We have two concepts are working together here: Presence (static) and Tracking (dynamic)
     *
     * - A [MemberPresence.MemberType] can be defined as stale % how long the member has been telling us they're available
     * - A given [MemberPresence] can also have [LocationTrack] associations and those are not necessarily stale
     */
    private fun Set<MemberPresence>.reduce(instant: Instant): Set<MemberPresence> {
        // Only members whose track is stale change, and none are removed. MANAGER and NONE just
        // lose the track, BOTH drops to MANAGER, and RESPONDER becomes NONE with state NONE and a
        // DISCONNECTED connection. Members without a track are kept as they are.
        return map { memberPresence ->
            if (memberPresence.locationTrack?.isStale(instant) == true) {
                when (memberPresence.memberType) {
                    MemberPresence.MemberType.MANAGER -> memberPresence.copy(locationTrack = null)
                    MemberPresence.MemberType.BOTH -> memberPresence.copy(
                        memberType = MemberPresence.MemberType.MANAGER,
                        locationTrack = null
                    )
                    MemberPresence.MemberType.RESPONDER -> memberPresence.copy(
                        memberType = MemberPresence.MemberType.NONE,
                        memberState = MemberPresence.MemberState.NONE,
                        memberConnectionType = MemberPresence.MemberConnectionType.DISCONNECTED,
                        locationTrack = null
                    )
                    MemberPresence.MemberType.NONE -> memberPresence.copy(locationTrack = null)
                }
            } else {
                memberPresence
            }
        }.toSet()
    }

    /**
     * Whether this track is older than the stale threshold, allowing two seconds of leeway
     */
    private fun LocationTrack.isStale(instant: Instant): Boolean {
        // For a track at time t, the threshold is t+300 s; a check at t+298 s shifts now to t+300
        // s, which counts as stale.
        val staleTimeThreshold = timestamp.plusMillis(300_000L) // 5 minutes
        val now = instant.plusSeconds(2) // <-- Add some leeway to instant

        // Returns 'true' if now is >= staleTimeThreshold
        return isNowOrBefore(staleTimeThreshold, now)
    }
}
