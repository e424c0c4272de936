/*
 * Connects the mission network interface to a background service. Each outgoing action is packed
 * into a Bundle with a COMMAND and its payload values, then handed to the service receiver. Each
 * reply on the receiver's result stream goes to a state flow, a shared flow or a waiting
 * coroutine. connect must run first: it waits for the service to report RUNNING, starts the result
 * observer, pushes the current settings and sends CONNECT. Each send method suspends under a fresh
 * id kept in a per-kind continuation map until a matching success or failure result removes and
 * resumes it. Settings are cached in serverSettings and pushed to the service on every assignment,
 * including those made by the preference listener.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.PreferenceManager
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.dependencyInjection.getContext
import com.esri.responder.tennineone.architecture.dependencyInjection.getString
import com.esri.responder.tennineone.architecture.network.backgroundService.ResponderService
import com.esri.responder.tennineone.architecture.network.backgroundService.ResponderServiceReceiver
import com.esri.responder.tennineone.architecture.network.backgroundService.getPayload
import com.esri.responder.tennineone.architecture.network.backgroundService.getPayloadValue
import com.esri.responder.tennineone.architecture.network.backgroundService.getResultType
import com.esri.responder.tennineone.architecture.network.backgroundService.putPayloadValue
import com.esri.responder.tennineone.architecture.network.missionServer.AggregateServerMediator
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerSettings
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.MissionUpdate
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.Pair

/**
 * One receiver serves the object for its whole life, so connect and disconnect can alternate on
 * the same instance; each connect cancels what the previous one launched before launching again.
 */
class BackgroundAggregateServer (
    private val responderServiceReceiver: ResponderServiceReceiver
) : AggregateServerMediator {
    /**
     * Both the state-watching coroutine and the result-observing coroutine are launched from this
     * job's scope, and connect and disconnect call cancel on it before relaunching or shutting
     * down.
     */
    private val parentJob = ParentJob()

    /**
     * Keeps settings in step with preference edits while connected; observeResults registers it
     * and disconnect unregisters it. Branches that assign settings go through the setter, so the
     * change is also sent to the service. Keys matched by no branch are ignored.
     */
    private val prefChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        when(key) {
            getString(R.string.settings_location_key) -> {
                // Only the stored text dynamic selects DYNAMIC; a missing value falls back to
                // static, and any other text also gives STATIC.
                val locationStateEnum = when (sharedPreferences.getString(key, "static")) {
                    "dynamic" -> ServerSettings.LocationReportingType.DYNAMIC
                    else -> ServerSettings.LocationReportingType.STATIC
                }
                settings = serverSettings.reduceLocationReportingType(locationStateEnum)
            }
            getString(R.string.settings_background_messages_key) -> {
                // A null stored value is replaced by the always-broadcast code before fromCode, so
                // fromCode never receives null here.
                val broadcastEnum = ServerSettings.LocationTrackOption.fromCode(sharedPreferences.getString(
                    key, ServerSettings.LocationTrackOption.BROADCAST_BACKGROUND_ALWAYS.code)?: ServerSettings.LocationTrackOption.BROADCAST_BACKGROUND_ALWAYS.code)
                settings = serverSettings.reduceLocationTrackOption(broadcastEnum)
            }
            getString(R.string.setting_notifications_key) -> {
                // Only serverConnected changes; the other fields of the receiver's notification
                // state are copied unchanged, and a missing preference counts as true.
                responderServiceReceiver.setNotificationState(responderServiceReceiver.notificationState.copy(
                    serverConnected = sharedPreferences.getBoolean(key, true)
                ))
            }
        }
    }
    /**
     * Declared after prefChangeListener and filled at construction from shared preferences, so the
     * context returned by getContext must already be available when this object is built.
     */
    private var serverSettings: ServerSettings = loadSettings()

    /**
     * StateFlows keep only the latest value and give it to each new collector, so status and
     * presence can be read at any time, starting from Disconnected and an empty presence.
     */
    override val serverStatus: MutableStateFlow<AggregateServerMediator.ServerStatus> = MutableStateFlow(AggregateServerMediator.ServerStatus.Disconnected)
    override val presenceState: MutableStateFlow<MemberPresence> = MutableStateFlow(MemberPresence())
    override val missionMemberPresence: MutableStateFlow<Set<MemberPresence>> = MutableStateFlow(setOf())
    /**
     * These SharedFlows are created with no replay and no buffer. An item emitted while nothing
     * collects is dropped, and emit waits for every collector, holding up the result loop in
     * observeResults until they take it.
     */
    override val missionUpdates: MutableSharedFlow<MissionUpdate> = MutableSharedFlow()
    override val missionMessages: MutableSharedFlow<Message> = MutableSharedFlow()
    override val missionTasks: MutableSharedFlow<Task> = MutableSharedFlow()
    override val missionReports: MutableSharedFlow<Report> = MutableSharedFlow()

    /**
     * There is one map per send kind, keyed by the id from nextResultId. An entry lives from the
     * send call until a matching result, cancellation of the caller or cancelPendingSends removes
     * it. Concurrent maps are used because callers add entries from their own coroutines while the
     * result loop removes them.
     */
    private val sendMemberPresenceContinuationMap = ConcurrentHashMap<Long, CancellableContinuation<MemberPresence>>()
    private val sendMessageContinuationMap = ConcurrentHashMap<Long, CancellableContinuation<Message>>()
    private val sendTaskContinuationMap = ConcurrentHashMap<Long, CancellableContinuation<Task>>()
    private val sendReportContinuationMap = ConcurrentHashMap<Long, CancellableContinuation<Report>>()
    private val sendTaskReportContinuationMap = ConcurrentHashMap<Long, CancellableContinuation<Pair<Task, Report>>>()

    /**
     * Last request id handed out; it starts at zero, so the first id is simply the current time in
     * milliseconds.
     */
    private val lastResultId = AtomicLong()

    /**
     * Ids strictly increase even within one millisecond. With last id 1000 and a clock reading
     * 1000, the next id is 1001; if the clock then reads 1005, it is 1005. The atomic update stops
     * two concurrent callers from getting the same id.
     */
    private fun nextResultId(): Long =
        lastResultId.updateAndGet { maxOf(it + 1, Instant.now().toEpochMilli()) }

    /**
     * Cancelling each waiting continuation makes its suspended send call throw
     * CancellationException. Clearing afterwards drops any entries left behind, so results for
     * these ids that arrive later find nothing and are ignored.
     */
    private fun cancelPendingSends() {
        listOf<MutableMap<Long, out CancellableContinuation<*>>>(
            sendMemberPresenceContinuationMap, sendMessageContinuationMap, sendTaskContinuationMap,
            sendReportContinuationMap, sendTaskReportContinuationMap
        ).forEach { map ->
            map.values.forEach { it.cancel() }
            map.clear()
        }
    }

    /**
     * Returns at once; the work runs on the NETWORK dispatcher. collectLatest abandons work for an
     * older state when a newer one arrives. NOT_RUNNING starts the service and the loop waits for
     * a later RUNNING state; other states are ignored.
     */
    override fun connect(mission: Mission) {
        // Cancels whatever an earlier connect launched, so old watchers and observers do not run
        // beside the new ones.
        parentJob.cancel()
        parentJob.scope(CoroutineDispatchers.NETWORK).launch {
            responderServiceReceiver.stateObservable
                .collectLatest {
                    when (it) {
                        ResponderService.State.RUNNING -> {
                            // The result observer is launched before any command goes out, so
                            // replies to SET_SETTINGS and CONNECT are handled by it.
                            observeResults()
                            // Settings are reread because preferences may have changed while the
                            // listener was unregistered. Assigning them back to settings runs the
                            // setter, which sends SET_SETTINGS to the service before CONNECT.
                            serverSettings = loadSettings()
                            settings = serverSettings
                            Bundle().apply {
                                putSerializable(
                                    "COMMAND",
                                    ResponderService.AggregateServerCommand.CONNECT
                                )
                                putPayloadValue(ResponderService.PayloadType.MISSION, mission)
                                responderServiceReceiver.sendAction(
                                    ResponderService.CommandType.MISSION_NETWORK,
                                    this
                                )
                            }
                            // Stop watching the service state once the connect command is sent.
                            cancel()
                        }
                        // Starting the service here leads, through stateObservable, to a later
                        // state that re-enters this when.
                        ResponderService.State.NOT_RUNNING -> responderServiceReceiver.startService()
                        else -> {
                        }
                    }
                }
        }
    }

    /**
     * The order matters. The coroutines are cancelled first, waiting send callers are released,
     * and the INACTIVE track state is sent through the setter while the service still exists. Only
     * then is the service stopped and Disconnected published.
     */
    override fun disconnect() {
        parentJob.cancel()
        cancelPendingSends()
        settings = serverSettings.reduceLocationTrackState(ServerSettings.LocationTrackState.INACTIVE)
        responderServiceReceiver.stopService()
        // emitWithContext is used because disconnect is not a suspend function and cannot call
        // emit directly.
        serverStatus.emitWithContext(AggregateServerMediator.ServerStatus.Disconnected, CoroutineDispatchers.NETWORK)

        // remove preference change listener.
        PreferenceManager.getDefaultSharedPreferences(getContext())  .unregisterOnSharedPreferenceChangeListener(prefChangeListener)
    }

    /**
     * Reading returns the cached serverSettings. Every write, even of an unchanged value, replaces
     * the cache and sends SET_SETTINGS with the new value to the service. Writes come from
     * connect, disconnect, the preference listener and callers of the interface.
     */
    override var settings: ServerSettings
        get() = serverSettings
        set(settings) {
            serverSettings = settings
            Bundle().apply {
                putSerializable(
                    "COMMAND",
                    ResponderService.AggregateServerCommand.SET_SETTINGS
                )
                putPayloadValue(
                    ResponderService.PayloadType.MISSION_NETWORK_SERVER_SETTINGS,
                    settings
                )
                responderServiceReceiver.sendAction(
                    ResponderService.CommandType.MISSION_NETWORK,
                    this
                )
            }
        }


    /**
     * Suspends until the result loop resumes it with the presence carried by
     * SEND_MEMBER_PRESENCE_SUCCESS, or throws the error from SEND_MEMBER_PRESENCE_FAILURE. The
     * continuation is stored before the command is sent, so a reply cannot arrive before its entry
     * exists. With no reply, the call stays suspended until its coroutine is cancelled or
     * disconnect runs.
     */
    override suspend fun sendMemberPresence(presence: MemberPresence): MemberPresence = suspendCancellableCoroutine { continuation ->
        Bundle().apply {
            // The send time in epoch milliseconds, raised past the last id handed out, doubles as
            // the request id. A call at millisecond 1000 is stored under 1000L and resumes when a
            // result carrying RESULT_ID 1000 arrives.
            val now = nextResultId()
            putSerializable(
                "COMMAND",
                ResponderService.AggregateServerCommand.SEND_MEMBER_PRESENCE
            )
            putPayloadValue(ResponderService.PayloadType.MEMBER_PRESENCE, presence)
            putPayloadValue(ResponderService.PayloadType.RESULT_ID, now)
            sendMemberPresenceContinuationMap[now] = continuation
            // Cancelling the caller removes its entry, so a late reply with this id is ignored and
            // the map does not keep stale continuations.
            continuation.invokeOnCancellation { sendMemberPresenceContinuationMap.remove(now) }
            responderServiceReceiver.sendAction(
                ResponderService.CommandType.MISSION_NETWORK,
                this
            )
        }
    }

    /**
     * Same request pattern as sendMemberPresence, with the message sent under MISSION_MESSAGE and
     * the answer taken from SEND_MESSAGE_SUCCESS or SEND_MESSAGE_FAILURE.
     */
    override suspend fun sendMessage(message: Message): Message = suspendCancellableCoroutine { continuation ->
        Bundle().apply {
            val now = nextResultId()
            putSerializable(
                "COMMAND",
                ResponderService.AggregateServerCommand.SEND_MESSAGE
            )
            putPayloadValue(ResponderService.PayloadType.MISSION_MESSAGE, message)
            putPayloadValue(ResponderService.PayloadType.RESULT_ID, now)
            sendMessageContinuationMap[now] = continuation
            continuation.invokeOnCancellation { sendMessageContinuationMap.remove(now) }
            responderServiceReceiver.sendAction(
                ResponderService.CommandType.MISSION_NETWORK, this
            )
        }
    }

    /**
     * Same request pattern, with the task under MISSION_TASK and the answer from SEND_TASK_SUCCESS
     * or SEND_TASK_FAILURE.
     */
    override suspend fun sendTask(task: Task): Task = suspendCancellableCoroutine { continuation ->
        Bundle().apply {
            val now = nextResultId()
            putSerializable(
                "COMMAND",
                ResponderService.AggregateServerCommand.SEND_TASK
            )
            putPayloadValue(ResponderService.PayloadType.MISSION_TASK, task)
            putPayloadValue(ResponderService.PayloadType.RESULT_ID, now)
            sendTaskContinuationMap[now] = continuation
            continuation.invokeOnCancellation { sendTaskContinuationMap.remove(now) }
            responderServiceReceiver.sendAction(
                ResponderService.CommandType.MISSION_NETWORK, this
            )
        }
    }

    /**
     * Same request pattern, with the report under MISSION_REPORT and the answer from
     * SEND_REPORT_SUCCESS or SEND_REPORT_FAILURE.
     */
    override suspend fun sendReport(report: Report): Report = suspendCancellableCoroutine { continuation ->
        Bundle().apply {
            val now = nextResultId()
            putSerializable(
                "COMMAND",
                ResponderService.AggregateServerCommand.SEND_REPORT
            )
            putPayloadValue(ResponderService.PayloadType.MISSION_REPORT, report)
            putPayloadValue(ResponderService.PayloadType.RESULT_ID, now)
            sendReportContinuationMap[now] = continuation
            continuation.invokeOnCancellation { sendReportContinuationMap.remove(now) }
            responderServiceReceiver.sendAction(
                ResponderService.CommandType.MISSION_NETWORK, this
            )
        }
    }

    /**
     * Sends task and report in one command under a single id. The success reply must carry both
     * payloads, and they come back together as a pair.
     */
    override suspend fun sendTaskWithReport(task: Task, report: Report): Pair<Task, Report> = suspendCancellableCoroutine { continuation ->
        Bundle().apply {
            val now = nextResultId()
            putSerializable(
                "COMMAND",
                ResponderService.AggregateServerCommand.SEND_TASK_WITH_REPORT
            )
            putPayloadValue(ResponderService.PayloadType.MISSION_TASK, task)
            putPayloadValue(ResponderService.PayloadType.MISSION_REPORT, report)
            putPayloadValue(ResponderService.PayloadType.RESULT_ID, now)
            sendTaskReportContinuationMap[now] = continuation
            continuation.invokeOnCancellation { sendTaskReportContinuationMap.remove(now) }
            responderServiceReceiver.sendAction(
                ResponderService.CommandType.MISSION_NETWORK, this
            )
        }
    }

    /**
     * Launches a collector that keeps running until parentJob is cancelled, then registers the
     * preference listener. connect calls this each time the service reports RUNNING while it is
     * still watching states.
     */
    private fun observeResults() {
            parentJob.scope(CoroutineDispatchers.NETWORK).launch {
                responderServiceReceiver.aggregateServerResultObservable
                    .collect { result ->
                        val bundle = result.getPayload()
                        // Results whose AggregateServerResult value is not listed below reach the
                        // empty else branch and are dropped.
                        when (result.getResultType() as ResponderService.AggregateServerResult) {
                            // Broadcast updates are passed straight into the matching flow,
                            // reading the payload under the key for that kind.
                            ResponderService.AggregateServerResult.SERVER_STATUS_UPDATE -> serverStatus.emit(
                                bundle.getPayloadValue(ResponderService.PayloadType.MISSION_NETWORK_SERVER_STATUS)
                            )
                            ResponderService.AggregateServerResult.PRESENCE_STATE_UPDATE -> presenceState.emit(
                                bundle.getPayloadValue(ResponderService.PayloadType.MEMBER_PRESENCE)
                            )
                            ResponderService.AggregateServerResult.MISSION_MEMBER_PRESENCE_UPDATE -> missionMemberPresence.emit(
                                bundle.getPayloadValue(ResponderService.PayloadType.MISSION_NETWORK_MEMBER_PRESENCE)
                            )
                            ResponderService.AggregateServerResult.UPDATE_MISSION_UPDATE -> missionUpdates.emit(
                                bundle.getPayloadValue(ResponderService.PayloadType.MISSION_UPDATE)
                            )

                            ResponderService.AggregateServerResult.MESSAGE_UPDATE -> missionMessages.emit(
                                bundle.getPayloadValue(ResponderService.PayloadType.MISSION_MESSAGE)
                            )

                            ResponderService.AggregateServerResult.TASK_UPDATE -> missionTasks.emit(
                                bundle.getPayloadValue(ResponderService.PayloadType.MISSION_TASK)
                            )

                            ResponderService.AggregateServerResult.REPORT_UPDATE -> missionReports.emit(
                                bundle.getPayloadValue(ResponderService.PayloadType.MISSION_REPORT)
                            )

                            // Ids are looked up only in the map for this kind: a presence reply
                            // with id 1001 resumes only the presence call stored under 1001.
                            // Removing before resuming means a duplicate reply finds nothing, and
                            // the isActive check skips a continuation that was cancelled but not
                            // yet removed.
                            ResponderService.AggregateServerResult.SEND_MEMBER_PRESENCE_SUCCESS -> {
                                val id = bundle.getPayloadValue(ResponderService.PayloadType.RESULT_ID) as Long
                                val showing = bundle.getPayloadValue(ResponderService.PayloadType.MEMBER_PRESENCE) as MemberPresence
                                sendMemberPresenceContinuationMap.remove(id)?.run {
                                    if (!isActive) return@run
                                    resume(showing)
                                }
                            }

                            // Same matching as the presence success branch, against the message
                            // map.
                            ResponderService.AggregateServerResult.SEND_MESSAGE_SUCCESS -> {
                                val id = bundle.getPayloadValue(ResponderService.PayloadType.RESULT_ID) as Long
                                val message = bundle.getPayloadValue(ResponderService.PayloadType.MISSION_MESSAGE) as Message
                                sendMessageContinuationMap.remove(id)?.run {
                                    if (!isActive) return@run
                                    resume(message)
                                }
                            }

                            ResponderService.AggregateServerResult.SEND_TASK_SUCCESS -> {
                                val id = bundle.getPayloadValue(ResponderService.PayloadType.RESULT_ID) as Long
                                val task = bundle.getPayloadValue(ResponderService.PayloadType.MISSION_TASK) as Task
                                sendTaskContinuationMap.remove(id)?.run {
                                    if (!isActive) return@run
                                    resume(task)
                                }
                            }

                            ResponderService.AggregateServerResult.SEND_REPORT_SUCCESS -> {
                                val id = bundle.getPayloadValue(ResponderService.PayloadType.RESULT_ID) as Long
                                val report = bundle.getPayloadValue(ResponderService.PayloadType.MISSION_REPORT) as Report
                                sendReportContinuationMap.remove(id)?.run {
                                    if (!isActive) return@run
                                    resume(report)
                                }
                            }

                            // The pair is built from the task and report in the reply, not from
                            // the values the caller sent.
                            ResponderService.AggregateServerResult.SEND_TASK_WITH_REPORT_SUCCESS -> {
                                val id = bundle.getPayloadValue(ResponderService.PayloadType.RESULT_ID) as Long
                                val task = bundle.getPayloadValue(ResponderService.PayloadType.MISSION_TASK) as Task
                                val report = bundle.getPayloadValue(ResponderService.PayloadType.MISSION_REPORT) as Report
                                sendTaskReportContinuationMap.remove(id)?.run {
                                    if (!isActive) return@run
                                    resume(task to report)
                                }
                            }

                            // Error
                            ResponderService.AggregateServerResult.SEND_MEMBER_PRESENCE_FAILURE -> {
                                val id = bundle.getPayloadValue(ResponderService.PayloadType.RESULT_ID) as Long
                                val error = bundle.getPayloadValue(ResponderService.PayloadType.ERROR) as Throwable
                                sendMemberPresenceContinuationMap.remove(id)?.run {
                                    if (!isActive) return@run
                                    resumeWithException(error)
                                }
                            }

                            ResponderService.AggregateServerResult.SEND_MESSAGE_FAILURE -> {
                                val id = bundle.getPayloadValue(ResponderService.PayloadType.RESULT_ID) as Long
                                val error = bundle.getPayloadValue(ResponderService.PayloadType.ERROR) as Throwable
                                sendMessageContinuationMap.remove(id)?.run {
                                    if (!isActive) return@run
                                    resumeWithException(error)
                                }
                            }

                            ResponderService.AggregateServerResult.SEND_TASK_FAILURE -> {
                                val id = bundle.getPayloadValue(ResponderService.PayloadType.RESULT_ID) as Long
                                val error = bundle.getPayloadValue(ResponderService.PayloadType.ERROR) as Throwable
                                sendTaskContinuationMap.remove(id)?.run {
                                    if (!isActive) return@run
                                    resumeWithException(error)
                                }
                            }

                            ResponderService.AggregateServerResult.SEND_REPORT_FAILURE -> {
                                val id = bundle.getPayloadValue(ResponderService.PayloadType.RESULT_ID) as Long
                                val error = bundle.getPayloadValue(ResponderService.PayloadType.ERROR) as Throwable
                                sendReportContinuationMap.remove(id)?.run {
                                    if (!isActive) return@run
                                    resumeWithException(error)
                                }
                            }

                            ResponderService.AggregateServerResult.SEND_TASK_WITH_REPORT_FAILURE -> {
                                val id = bundle.getPayloadValue(ResponderService.PayloadType.RESULT_ID) as Long
                                val error = bundle.getPayloadValue(ResponderService.PayloadType.ERROR) as Throwable
                                sendTaskReportContinuationMap.remove(id)?.run {
                                    if (!isActive) return@run
                                    resumeWithException(error)
                                }
                            }

                            else -> {
                            }
                        }
                    }
            }
        // register for preference changed events.
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(prefChangeListener)
    }

    /**
     * Builds settings from the same preference keys the listener reads, with the same defaults.
     * Only the location reporting type and the broadcast option come from preferences; any other
     * constructor parameters of ServerSettings keep their defaults.
     */
    private fun loadSettings(): ServerSettings {
        val it = getContext()
        // Reads with a null default; null does not match dynamic, so a missing value gives STATIC,
        // as in the listener.
        val locationStateEnum = when(PreferenceManager.getDefaultSharedPreferences(it).getString(it.getString(R.string.settings_location_key), null)) {
            "dynamic" -> ServerSettings.LocationReportingType.DYNAMIC
            else -> ServerSettings.LocationReportingType.STATIC
        }
        val broadcastEnum = PreferenceManager.getDefaultSharedPreferences(it).getString(
            getString(R.string.settings_background_messages_key),
            ServerSettings.LocationTrackOption.BROADCAST_BACKGROUND_ALWAYS.code)
        // A null broadcast value falls back to the always-broadcast code before fromCode, matching
        // the listener's handling.
        return ServerSettings (
            locationReportingType = locationStateEnum,
            broadcastBackgroundAlways = ServerSettings.LocationTrackOption.fromCode(broadcastEnum?: ServerSettings.LocationTrackOption.BROADCAST_BACKGROUND_ALWAYS.code)
        )
    }
}
