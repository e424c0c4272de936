/*
 * Runs as a started, never bound, Android service: each Intent carries a CommandType action and a
 * "PAYLOAD" bundle whose "COMMAND" entry picks a service or aggregate-server command.
 * START_SERVICE must come first, because it stores the ResultReceiver that every reply goes
 * through and raises the foreground notification. Sends run on coroutines under parentJob and
 * answer with SUCCESS or FAILURE results that carry the caller's RESULT_ID. connect launches
 * observers that relay mission events through sendResult and post grouped notifications;
 * STOP_SERVICE cancels them, disconnects and stops the service.
 */
package com.esri.responder.tennineone.architecture.network.backgroundService

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.IBinder
import android.os.ResultReceiver
import android.util.Log
import androidx.annotation.DrawableRes

import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.missionServer.AggregateServerMediator
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerSettings
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.MissionUpdate
import com.esri.responder.tennineone.architecture.network.arcgis.createLocalLayerObjectId
import com.esri.responder.tennineone.architecture.network.missionServer.impl.AggregateServer
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.util.logError
import com.esri.responder.tennineone.common.util.selfMember
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.esri.responder.tennineone.feature.bluetooth.BluetoothMediator
import io.flic.flic2libandroid.Flic2Button
import java.io.Serializable
import java.time.Instant
import org.koin.core.qualifier.named
import kotlinx.coroutines.launch

/**
 * Foreground service that holds the live mission connection (the AggregateServer) while the app
 * is in the background. The UI talks to it through ResponderServiceReceiver: commands arrive as
 * Intents (action = CommandType, extra "PAYLOAD"), results go back through the receiver.
 */
class ResponderService : Service() {

    /**
     * Lifecycle value sent back as SERVICE_STATE in SERVICE_STATE_UPDATE results.
     */
    enum class State { RUNNING, NOT_RUNNING, STARTING }

    /**
     * The ordinal is the ResultReceiver result code.
     */
    enum class CommandType { SERVICE, MISSION_NETWORK }

    /**
     * Read from the payload's "COMMAND" entry when the Intent action is SERVICE.
     */
    enum class ServiceCommand { START_SERVICE, STOP_SERVICE, SET_NOTIFICATION_STATE }

    /**
     * Read from the payload's "COMMAND" entry when the Intent action is MISSION_NETWORK; every
     * entry except CONNECT and SET_SETTINGS answers through reply.
     */
    enum class AggregateServerCommand {
        CONNECT, SET_SETTINGS, SEND_MEMBER_PRESENCE, SEND_MESSAGE, SEND_TASK, SEND_REPORT, SEND_TASK_WITH_REPORT
    }

    enum class ServiceResult { SERVICE_STATE_UPDATE, NOTIFICATION_STATE_UPDATE }

    /**
     * Result types for the MISSION_NETWORK result code: live updates relayed from observers, plus
     * one SUCCESS and one FAILURE entry for each send command.
     */
    enum class AggregateServerResult {
        SERVER_STATUS_UPDATE,
        PRESENCE_STATE_UPDATE,
        MISSION_MEMBER_PRESENCE_UPDATE,
        UPDATE_MISSION_UPDATE,
        MESSAGE_UPDATE,
        TASK_UPDATE,
        REPORT_UPDATE,
        SEND_MEMBER_PRESENCE_SUCCESS,
        SEND_MEMBER_PRESENCE_FAILURE,
        SEND_MESSAGE_SUCCESS,
        SEND_MESSAGE_FAILURE,
        SEND_TASK_SUCCESS,
        SEND_TASK_FAILURE,
        SEND_REPORT_SUCCESS,
        SEND_REPORT_FAILURE,
        SEND_TASK_WITH_REPORT_SUCCESS,
        SEND_TASK_WITH_REPORT_FAILURE,
        SMART_ACTION_UPDATE
    }

    /**
     * Keys of the values inside payload bundles, used by both commands and results.
     */
    enum class PayloadType {
        SERVICE_RECEIVER,
        SERVICE_STATE,
        NOTIFICATION_STATE,
        MISSION,
        MISSION_NETWORK_SERVER_SETTINGS,
        MISSION_NETWORK_SERVER_STATUS,
        MISSION_NETWORK_MEMBER_PRESENCE,
        MEMBER_PRESENCE,
        MISSION_MESSAGE,
        MISSION_TASK,
        MISSION_REPORT,
        MISSION_UPDATE,
        RESULT_ID,
        ERROR,
        ACTION
    }

    /**
     * Serializable so it can travel inside a Bundle; when serverConnected is false,
     * addSubNotificationToGroup posts nothing.
     */
    data class NotificationState(
        val serverConnected: Boolean = true,
        val conversationKeyHideFilters: Set<String> = emptySet()
    ) : Serializable

    companion object {
        private const val TAG = "ResponderService"
        private const val CHANNEL_ID = "responder_mission"
        private const val GROUP_KEY = "responder_mission_events"
        /**
         * Id of the ongoing notification and also the starting point for sub-notification ids, so
         * the first of those is 912.
         */
        private const val FOREGROUND_NOTIFICATION_ID = 911
    }

    /**
     * Each dependency is resolved from Koin on first use, not when the service is created.
     */
    val aggregateServer: AggregateServerMediator by lazy { KoinInjector.koin().get<AggregateServer>() }
    val db: ResponderDatabaseMediator by lazy { KoinInjector.koin().get<ResponderDatabaseMediator>() }
    val network: ResponderNetworkMediator by lazy { KoinInjector.koin().get<ResponderNetworkMediator>() }
    /**
     * The "Flic2" qualifier selects which BluetoothMediator binding Koin returns.
     */
    val smartButtonMediator: BluetoothMediator by lazy { KoinInjector.koin().get<BluetoothMediator>(named("Flic2")) }
    /**
     * Parent of every coroutine the service launches; cancelling it stops the observers and any
     * in-flight sends.
     */
    val parentJob = ParentJob()

    var notificationState = NotificationState()
        private set

    /**
     * Stays null until START_SERVICE, and results sent before then are dropped by the null-safe
     * send.
     */
    private var receiver: ResultReceiver? = null
    private var subNotificationId = FOREGROUND_NOTIFICATION_ID
    private var notificationTitle: String? = null
    private var notificationText: String? = null
    private var notificationAvatar: Bitmap? = null

    /**
     * Looked up on every access; the non-null assertion throws if the system returns no manager.
     */
    private val notificationManager: NotificationManager
        get() = getSystemService(NotificationManager::class.java)!!

    /**
     * Returning null makes binding impossible, so clients reach the service only by starting it
     * with Intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing payload becomes an empty bundle, so the command handlers still run and fail on
        // their own reads.
        val payload = intent?.getBundleExtra("PAYLOAD") ?: Bundle()
        // The action must be the name of a CommandType: valueOf throws IllegalArgumentException
        // for any other string, and a null Intent or action does nothing.
        when (intent?.action?.let { CommandType.valueOf(it) }) {
            CommandType.SERVICE -> processServiceCommand(payload)
            CommandType.MISSION_NETWORK -> processAggregateServerCommand(payload)
            null -> Unit
        }
        // START_NOT_STICKY means the system does not restart the service on its own after killing
        // it.
        return START_NOT_STICKY
    }

    private fun processServiceCommand(payload: Bundle) {
        // The cast throws when "COMMAND" is missing or is not a ServiceCommand.
        when (payload.getSerializable("COMMAND") as ServiceCommand) {
            ServiceCommand.START_SERVICE -> {
                @Suppress("DEPRECATION")
                receiver = payload.getParcelable(PayloadType.SERVICE_RECEIVER.name)
                // Promotes the service to the foreground, with the notification built from
                // whatever title, text and avatar are stored at that point.
                startForeground(FOREGROUND_NOTIFICATION_ID, buildForegroundNotification())
                sendServiceResult(ServiceResult.SERVICE_STATE_UPDATE, PayloadType.SERVICE_STATE, State.RUNNING)
            }
            ServiceCommand.STOP_SERVICE -> {
                // Observers and sends are cancelled before the disconnect, and RUNNING's opposite
                // is reported while the receiver is still held, before the service stops itself.
                parentJob.cancel()
                aggregateServer.disconnect()
                sendServiceResult(ServiceResult.SERVICE_STATE_UPDATE, PayloadType.SERVICE_STATE, State.NOT_RUNNING)
                stopForeground(true)
                stopSelf()
            }
            ServiceCommand.SET_NOTIFICATION_STATE -> {
                // The new state takes effect at once for later sub-notifications and is echoed
                // back to the caller.
                notificationState = payload.getPayloadValue(PayloadType.NOTIFICATION_STATE)
                sendServiceResult(ServiceResult.NOTIFICATION_STATE_UPDATE, PayloadType.NOTIFICATION_STATE, notificationState)
            }
        }
    }

    private fun processAggregateServerCommand(payload: Bundle) {
        when (payload.getSerializable("COMMAND") as AggregateServerCommand) {
            AggregateServerCommand.CONNECT -> connect(payload.getPayloadValue(PayloadType.MISSION))
            AggregateServerCommand.SET_SETTINGS -> {
                // Applied directly and answered with no result.
                aggregateServer.settings = payload.getPayloadValue<ServerSettings>(PayloadType.MISSION_NETWORK_SERVER_SETTINGS)
            }
            AggregateServerCommand.SEND_MEMBER_PRESENCE -> reply(
                payload,
                AggregateServerResult.SEND_MEMBER_PRESENCE_SUCCESS,
                AggregateServerResult.SEND_MEMBER_PRESENCE_FAILURE
            ) {
                // Every send below runs inside reply on a network coroutine and writes the
                // server's returned value into the result bundle under the same key it was read
                // from.
                val presence = aggregateServer.sendMemberPresence(payload.getPayloadValue(PayloadType.MEMBER_PRESENCE))
                putPayloadValue(PayloadType.MEMBER_PRESENCE, presence)
            }
            AggregateServerCommand.SEND_MESSAGE -> reply(
                payload,
                AggregateServerResult.SEND_MESSAGE_SUCCESS,
                AggregateServerResult.SEND_MESSAGE_FAILURE
            ) {
                val message = aggregateServer.sendMessage(payload.getPayloadValue(PayloadType.MISSION_MESSAGE))
                putPayloadValue(PayloadType.MISSION_MESSAGE, message)
            }
            AggregateServerCommand.SEND_TASK -> reply(
                payload,
                AggregateServerResult.SEND_TASK_SUCCESS,
                AggregateServerResult.SEND_TASK_FAILURE
            ) {
                val task = aggregateServer.sendTask(payload.getPayloadValue(PayloadType.MISSION_TASK))
                putPayloadValue(PayloadType.MISSION_TASK, task)
            }
            AggregateServerCommand.SEND_REPORT -> reply(
                payload,
                AggregateServerResult.SEND_REPORT_SUCCESS,
                AggregateServerResult.SEND_REPORT_FAILURE
            ) {
                val report = aggregateServer.sendReport(payload.getPayloadValue(PayloadType.MISSION_REPORT))
                putPayloadValue(PayloadType.MISSION_REPORT, report)
            }
            AggregateServerCommand.SEND_TASK_WITH_REPORT -> reply(
                payload,
                AggregateServerResult.SEND_TASK_WITH_REPORT_SUCCESS,
                AggregateServerResult.SEND_TASK_WITH_REPORT_FAILURE
            ) {
                // One call returns the updated task and report together, and both go into the same
                // success bundle.
                val (task, report) = aggregateServer.sendTaskWithReport(
                    payload.getPayloadValue(PayloadType.MISSION_TASK),
                    payload.getPayloadValue(PayloadType.MISSION_REPORT)
                )
                putPayloadValue(PayloadType.MISSION_TASK, task)
                putPayloadValue(PayloadType.MISSION_REPORT, report)
            }
        }
    }

    /**
     * Runs one send and answers with the success or failure result, carrying the caller's
     * RESULT_ID back so it can resume the waiting call.
     */
    private fun reply(
        payload: Bundle,
        success: AggregateServerResult,
        failure: AggregateServerResult,
        send: suspend Bundle.() -> Unit
    ) {
        // Read before launching, so the id is in hand even if the send fails.
        val resultId = payload.getPayloadValue<Long>(PayloadType.RESULT_ID)
        // Runs under parentJob, so a later connect or STOP_SERVICE cancels it; runCatching also
        // catches that CancellationException, so a cancelled send is still reported as a failure.
        parentJob.scope(CoroutineDispatchers.NETWORK).launch {
            val result = Bundle()
            // send fills result with its output values, and the RESULT_ID is then added to that
            // same bundle.
            runCatching { result.send() }
                .onSuccess {
                    result.putPayloadValue(PayloadType.RESULT_ID, resultId)
                    sendResult(success, result)
                }
                .onFailure {
                    it.logError()
                    // Failure uses a fresh bundle, so values a partial send wrote are not
                    // returned; the Throwable is passed as the ERROR value.
                    sendResult(failure, Bundle().apply {
                        putPayloadValue(PayloadType.RESULT_ID, resultId)
                        putPayloadValue(PayloadType.ERROR, it)
                    })
                }
        }
    }

    /**
     * Connects the aggregate server and relays its flows to the receiver, posting notifications
     * for what arrives.
     */
    private fun connect(mission: Mission) {
        // Cancels the coroutines of an earlier connect and any in-flight sends before the new
        // connection's observers start.
        parentJob.cancel()
        aggregateServer.connect(mission)

        // The self member is read once here and shared by the task observer and the presence
        // observer.
        val selfUser = KoinInjector.koin().get<ResponderSessionInfoRepository>().selfMember()
        parentJob.scope(CoroutineDispatchers.NETWORK).launch { observeServerStatus() }
        parentJob.scope(CoroutineDispatchers.NETWORK).launch { observePresenceState() }
        parentJob.scope(CoroutineDispatchers.NETWORK).launch { observeMissionMemberPresence() }
        parentJob.scope(CoroutineDispatchers.NETWORK).launch { MissionUpdatesObserver(this@ResponderService).observe() }
        parentJob.scope(CoroutineDispatchers.NETWORK).launch { MissionMessagesObserver(this@ResponderService).observe() }
        parentJob.scope(CoroutineDispatchers.NETWORK).launch {
            MissionTasksObserver(this@ResponderService, selfUser, mission).observe()
        }
        parentJob.scope(CoroutineDispatchers.NETWORK).launch { MissionReportsObserver(this@ResponderService).observe() }
        // Presence is observed on the main dispatcher, while the other observers run on the
        // network dispatcher.
        parentJob.scope(CoroutineDispatchers.MAIN).launch { observeAggregateServerPresence(selfUser, mission) }
        // Smart actions for the mission start on the computation dispatcher.
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch { SmartActionsStarter(this@ResponderService, mission.id)() }
    }

    /**
     * Public overload that wraps one value under its payload key, for results that carry a single
     * value.
     */
    fun sendResult(result: AggregateServerResult, type: PayloadType, value: Any?) =
        sendResult(result, Bundle().apply { putPayloadValue(type, value) })

    private fun sendResult(result: AggregateServerResult, payload: Bundle) {
        val resultData = Bundle().apply {
            putResultType(result)
            putPayload(payload)
        }
        // Sent with the MISSION_NETWORK ordinal, 1, while service results use SERVICE's ordinal,
        // 0.
        receiver?.send(CommandType.MISSION_NETWORK.ordinal, resultData)
    }

    private fun sendServiceResult(result: ServiceResult, type: PayloadType, value: Any?) {
        val resultData = Bundle().apply {
            putResultType(result)
            putPayload(Bundle().apply { putPayloadValue(type, value) })
        }
        receiver?.send(CommandType.SERVICE.ordinal, resultData)
    }

    /**
     * A task sent to the app is relayed, and one newly assigned to this member is announced.
     */
    fun processTaskEvent(self: Member, mission: Mission, task: Task) {
        // Every task is relayed; only the notification below depends on the task.
        sendResult(AggregateServerResult.TASK_UPDATE, PayloadType.MISSION_TASK, task)
        // Announces only a task of the current mission that is assigned to this user and still in
        // ASSIGNED status, so a task moved to IN_PROGRESS is relayed but posts nothing.
        if (task.missionId == mission.id && task.assigneeUserName == self.userName &&
            task.status == Task.Status.ASSIGNED
        ) {
            // A task with no title gives an empty notification text.
            addSubNotificationToGroup(R.drawable.ic_notification, getString(R.string.notification_task_assigned), task.title.orEmpty(), null)
        }
    }

    /**
     * Always relays the report and posts a notification; failed only chooses which text is shown.
     */
    fun processReport(form: ReportForm, report: Report, failed: Boolean = false) {
        sendResult(AggregateServerResult.REPORT_UPDATE, PayloadType.MISSION_REPORT, report)
        addSubNotificationToGroup(
            R.drawable.ic_notification,
            form.title,
            getString(if (failed) R.string.notification_report_failed else R.string.notification_report_received),
            null
        )
    }

    /**
     * A mission change is announced with the names it touches (members, teams or material).
     */
    fun processMissionEvent(update: MissionUpdate) {
        val data = update.properties.data
        // Update types that are not listed, or a material update with no added material, give null
        // text.
        val text = when (data.updateType) {
            MissionUpdate.UpdateType.UPDATE_MEMBERS ->
                data.addedMembers.orEmpty().joinToString(", ", transform = ProcessMissionEventMemberName)
            MissionUpdate.UpdateType.ADD_TEAM ->
                data.addedTeams.orEmpty().joinToString(", ", transform = ProcessMissionEventTeamTitle)
            MissionUpdate.UpdateType.UPDATE_TEAM ->
                listOfNotNull(data.teamProperties).joinToString(", ", transform = ProcessMissionEventTeamTitle)
            MissionUpdate.UpdateType.UPDATE_MATERIALS -> data.addedMaterial?.title
            else -> null
        }
        addSubNotificationToGroup(
            R.drawable.ic_notification,
            getString(R.string.notification_mission_updated),
            text?.takeIf { it.isNotBlank() } ?: data.updateType.key,
            null
        )
    }

    /**
     * A sensor report for one smart-button press: each question of the form is answered from what
     * its id names (time, button, default message, user, location); a question the sensor cannot
     * answer stays unanswered.
     */
    fun createReport(missionId: String, form: ReportForm, location: Location, button: Flic2Button): Report {
        // One timestamp serves the DATE_NOW answers and both time values of the report, so they
        // match exactly.
        val now = Instant.now()
        val self = KoinInjector.koin().get<ResponderSessionInfoRepository>().selfMember()
        // Each answer is built inside runCatching, so a question whose answer throws is dropped
        // instead of failing the whole report.
        val answers = form.questions.mapNotNull { question ->
            runCatching {
                when (question.sensorQuestionType) {
                    ReportForm.Question.SensorQuestionType.DATE_NOW -> Report.Answer.DateTimeAnswer(question.fieldName, now)
                    ReportForm.Question.SensorQuestionType.DEVICE_ID -> Report.Answer.TextAnswer(question.fieldName, button.serialNumber)
                    ReportForm.Question.SensorQuestionType.MESSAGE -> Report.Answer.TextAnswer(question.fieldName, question.defaultValue.orEmpty())
                    ReportForm.Question.SensorQuestionType.USER_FULLNAME -> Report.Answer.TextAnswer(question.fieldName, self.fullName)
                    // Longitude comes first, then latitude, separated by a comma and a space, for
                    // example "10.5, 20.25".
                    ReportForm.Question.SensorQuestionType.LOCATION_XY -> Report.Answer.TextAnswer(question.fieldName, "${location.longitude}, ${location.latitude}")
                }
            }.getOrNull()
        }
        // Starts with a local layer object id and an empty attachment set; this builds the report
        // and does not send it.
        return Report(
            createLocalLayerObjectId(null),
            missionId,
            form.id,
            null,
            answers,
            Instant.ofEpochMilli(2384424000000L),
            self.userName,
            now,
            self.userName,
            now,
            location,
            emptySet()
        )
    }

    fun setNotificationIconAsTransceiving() {
        // Swaps the foreground notification's icon; the next rebuild with the default icon, such
        // as updateNotificationText, restores the regular icon.
        notificationManager.notify(FOREGROUND_NOTIFICATION_ID, buildForegroundNotification(R.drawable.ic_transceiving))
    }

    /**
     * Stored values are reused by every later rebuild of the foreground notification, including
     * the one startForeground makes.
     */
    fun updateNotificationText(text: String, title: String, avatar: Bitmap) {
        notificationText = text
        notificationTitle = title
        notificationAvatar = avatar
        notificationManager.notify(FOREGROUND_NOTIFICATION_ID, buildForegroundNotification())
    }

    fun addSubNotificationToGroup(@DrawableRes icon: Int, title: String, text: String, bitmap: Bitmap?) {
        // Hidden while the user asked for no server notifications.
        if (!notificationState.serverConnected) return
        // Every sub-notification shares the foreground notification's group, so it is listed under
        // that summary and clears when tapped.
        val notification = Notification.Builder(this, createChannel())
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(text)
            .setLargeIcon(bitmap)
            .setGroup(GROUP_KEY)
            .setAutoCancel(true)
            .build()
        // Pre-increment gives each sub-notification a new id above 911, so posting one never
        // replaces an earlier one or the foreground notification.
        notificationManager.notify(++subNotificationId, notification)
    }

    /**
     * Unset title and text fall back to the app name and the disconnected string; the notification
     * is ongoing and is the summary of the group.
     */
    private fun buildForegroundNotification(@DrawableRes icon: Int = R.drawable.ic_notification): Notification =
        Notification.Builder(this, createChannel())
            .setSmallIcon(icon)
            .setContentTitle(notificationTitle ?: getString(R.string.app_name))
            .setContentText(notificationText ?: getString(R.string.connection_state_disconnected))
            .setLargeIcon(notificationAvatar)
            .setOngoing(true)
            .setGroup(GROUP_KEY)
            .setGroupSummary(true)
            .build()

    /**
     * Runs before every notification is built; creating a channel whose id already exists makes no
     * duplicate.
     */
    private fun createChannel(): String {
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_mission), NotificationManager.IMPORTANCE_DEFAULT)
        )
        return CHANNEL_ID
    }

    override fun onDestroy() {
        // Stops every coroutine the service launched; the aggregate server is disconnected only by
        // STOP_SERVICE.
        parentJob.cancel()
        Log.d(TAG, "Service destroyed")
        super.onDestroy()
    }
}
