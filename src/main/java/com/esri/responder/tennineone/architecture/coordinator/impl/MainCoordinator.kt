/*
 * Coordinates app-wide navigation from one singleton: each show or back request goes first to the
 * sub-coordinator on top of a stack and falls through to the navigator when that sub-coordinator
 * declines, which also pops it. Reaching certain screens connects or disconnects the aggregate
 * server as a side effect. A collector started by start() turns mission-server sync progress into
 * a synchronizing dialog and a sync-complete dialog on the UI thread. A separate presence monitor
 * combines server status, presence, app use and the current-screen flag to send AVAILABLE or AWAY
 * updates. init must run before any other call, because the navigator, database and mediators are
 * lateinit.
 */
package com.esri.responder.tennineone.architecture.coordinator.impl

import android.os.Bundle
import android.util.Log
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.esri.arcgisruntime.io.JsonEmbeddedException
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.Coordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.CoordinatorNavigator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.common.SyncState
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.dependencyInjection.getActivity
import com.esri.responder.tennineone.architecture.dependencyInjection.getString
import com.esri.responder.tennineone.architecture.mvi.impl.MviDialogFragment
import com.esri.responder.tennineone.architecture.network.missionServer.AggregateServerMediator
import com.esri.responder.tennineone.architecture.network.missionServer.MissionServerMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.coroutine.createComputationCoroutineScope
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.esri.responder.tennineone.common.system.SystemUtils
import com.esri.responder.tennineone.common.util.currentMission
import com.esri.responder.tennineone.common.util.logError
import com.esri.responder.tennineone.common.util.putScreenArgs
import com.esri.responder.tennineone.common.util.showConfirmationDialog
import com.esri.responder.tennineone.screen.syncstatus.synchronizing.SynchronizingView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import java.net.UnknownHostException
import java.util.Stack

/**
 * As an object, its state outlives any single activity, so a new navigator must be installed
 * through init and the collector restarted through start.
 */
object MainCoordinator : Coordinator {

    private lateinit var coordinatorNavigator: CoordinatorNavigator

    /**
     * The top entry is the only sub-coordinator consulted per request; it is popped as soon as it
     * declines a request.
     */
    private val subCoordinatorStack = Stack<Coordinator>()

    private lateinit var database: ResponderDatabaseMediator
    internal lateinit var aggregateServerMediator: AggregateServerMediator
    internal lateinit var missionServerMediator: MissionServerMediator
    private lateinit var sessionRepo: ResponderSessionInfoRepository

    /**
     * Owns the sync collector and the UI coroutines launched for dialogs, so cancelling it in
     * start stops the previous activity's work.
     */
    private val parentJob = ParentJob()

    private var isOnMissionMap = false
    private var isChatScreen = false

    /**
     * Starts as false, so presence resolves to AWAY until a screen setter reports the mission map
     * or a chat conversation.
     */
    internal val presenceAvailableScreenState = MutableStateFlow(false)
    private var presenceJob: Job? = null


    /**
     * Resolves its dependencies from Koin each time it is called; the mission server mediator is
     * looked up under the "MissionServer" qualifier.
     */
    fun init(coordinatorNavigator: CoordinatorNavigator) {
        this.coordinatorNavigator = coordinatorNavigator
        // Sub-coordinators belong to the views of the navigator being replaced.
        subCoordinatorStack.clear()

        database = KoinInjector.koin().get()
        aggregateServerMediator = KoinInjector.koin().get()
        missionServerMediator = KoinInjector.koin().get(named("MissionServer"))
        sessionRepo = KoinInjector.koin().get()
    }

    /**
     * Pushing the coordinator that is already on top is ignored, so repeated calls from the same
     * screen do not stack copies. The same coordinator can still sit deeper in the stack.
     */
    fun pushCoordinator(coordinator: Coordinator) {
        if (subCoordinatorStack.isEmpty() || subCoordinatorStack.peek() != coordinator) {
            subCoordinatorStack.push(coordinator)
        }
    }

    override fun start() {
        // A new start (a new activity) replaces the collector of the previous one.
        parentJob.cancel()
        coordinatorNavigator.showDestination(Screen.SPLASH)

        // Every SyncState the mediator emits is handled in arrival order on the computation
        // dispatcher.
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch {
            missionServerMediator.serverSyncProgress.collect { syncState ->
                processSyncProgress(syncState)
            }
        }
    }

    fun startPresenceMonitor() {
        // combine emits only after each of the four flows has produced a value, then again on
        // every later change to any of them.
        presenceJob = createComputationCoroutineScope().launch {
            val stream = combine(aggregateServerMediator.serverStatus,
                                 aggregateServerMediator.presenceState,
                                 SystemUtils.appUseState,
                                 presenceAvailableScreenState) { status, presence, appInUse, onScreen ->
                Pair(Pair(status, presence), Pair(appInUse, onScreen))
            }

            // The nested pairs are destructured back into the four values in the same order they
            // were combined.
            stream.collect { (serverInfo, inUseInfo) ->
                val (serverStatus, userPresence) = serverInfo
                val (isAppInUse, isUserOnAvailableScreen) = inUseInfo

                determinePresenceTrigger(serverStatus, userPresence, isAppInUse, isUserOnAvailableScreen)
            }
        }
    }

    fun stopPresenceMonitor() {
        // Does nothing if the monitor was never started.
        presenceJob?.cancel()
    }

    /**
     * Always returns true, so callers treat back as handled even when the navigator is already at
     * its first screen.
     */
    override fun showPreviousDestination(): Boolean {
        var destinationShown = false

        if (!subCoordinatorStack.isEmpty()) {
            destinationShown = subCoordinatorStack.peek().showPreviousDestination()

            //If subcoordinator could not display previous destination, then remove from stack
            if (!destinationShown) {
                subCoordinatorStack.pop()
            }
        }

        if (!destinationShown) {
            coordinatorNavigator.showPreviousDestination()

            // The check reads the screen reached after stepping back. For example, going back from
            // the mission overview to the mission list drops the aggregate server connection.
            when (coordinatorNavigator.currentDestination()) {
                //If moving to the mission list, disconnect from any connected mission
                Screen.MISSION_LIST -> aggregateServerMediator.disconnect()

                Screen.MISSION_MAP -> {}
                else -> { }
            }
        }

        return true
    }

    /**
     * Argument validation runs before any delegation, so sub-coordinators also receive only
     * destinations whose required keys are present.
     */
    override fun showDestination(destination: CoordinatorNavigator.Destination, args: Bundle?): Boolean {
        //Check to ensure all required args are present before routing to screen
        if (destination is Screen) {
            val missingArgs = destination.requiredArgs.filter { requiredArg ->
                args == null || !args.containsKey(requiredArg.key)
            }

            // With a null bundle, every required arg counts as missing. The message lists their
            // names, separated by commas.
            if (missingArgs.isNotEmpty()) { //If anything missing, throw exception before routing
                val missingMsg = "Required args not provided for Screen Destination\n" +
                                 missingArgs.joinToString { it.name }
                throw Exception(missingMsg)
            }
        }

        //Try to delegate display to sub-coordinator
        var destinationShown = false
        if (!subCoordinatorStack.isEmpty()) {
            destinationShown = subCoordinatorStack.peek().showDestination(destination, args)

            //If subcoordinator could not display this destination, then remove from stack
            if (!destinationShown) {
                subCoordinatorStack.pop()
            }
        }

        if (!destinationShown) {
            coordinatorNavigator.showDestination(destination, args)

            when (destination) {
                // Connects only when the session, its current mission id and the stored mission
                // all exist; otherwise the screen opens without a server connection.
                Screen.MISSION_OVERVIEW -> {
                    val session = sessionRepo.sessionInfo
                    val currentMissionId = session?.currentMissionId
                    if (currentMissionId != null) {
                        val mission = database.missionDao.getById(currentMissionId)
                        if (mission != null) {
                            aggregateServerMediator.connect(mission)
                        }
                    }
                }
                else -> { }
            }
        }

        //Default to displaying next destination
        return true
    }

    /**
     * If the top sub-coordinator declines, it is popped and the result is stored on the navigator.
     * The following showPreviousDestination call then consults the sub-coordinator that is now on
     * top, not the popped one.
     */
    override fun <T> showPreviousDestinationWithResult(key: String, value: T): Boolean {
        //Try to delegate display to sub-coordinator
        var resultSet = false
        if (!subCoordinatorStack.isEmpty()) {
            resultSet = subCoordinatorStack.peek().showPreviousDestinationWithResult(key, value)

            //If subcoordinator could not display this destination, then remove from stack
            if (!resultSet) {
                subCoordinatorStack.pop()
            }
        }

        return if (!resultSet) {
            coordinatorNavigator.setNavigationResult(key, value)
            showPreviousDestination()
        } else {
            true
        }
    }

    override suspend fun <T> getNavigationResult(key: String): T? {
        // A sub-coordinator that returns null is treated the same as one that has no such result,
        // so the navigator is asked. The stack is never popped here.
        var navResult: T? = if (subCoordinatorStack.isEmpty()) null else subCoordinatorStack.peek().getNavigationResult(key)

        if (navResult == null) { //Only check main (application) navigator if sub-controller could not find result
            navResult = coordinatorNavigator.getNavigationResult(key)
        }

        return navResult
    }

    /**
     * Local data and the session are wiped before navigation resets to the start destination, so
     * the start screen does not read stale session data.
     */
    fun signOut() {
        database.clear()
        sessionRepo.clear()

        coordinatorNavigator.resetToStartDestination()

        aggregateServerMediator.disconnect()
    }

    fun bootFromMission(mission: Mission) {
        // Clears the last login time for this mission and the current item; if there is no
        // session, nothing is written.
        sessionRepo.sessionInfo?.reduceClearLastLoginTime(mission.id)
                               ?.reduceNoCurrentItem()
                               ?.let { sessionRepo.update(it) }

        // Only tasks and reports of this mission that never reached the server are deleted;
        // server-stored ones remain.
        val tasksNotOnServer = database.taskDao.getAllByMissionId(mission.id)
            .filterNot { it.isStoredOnServer }

        val reportsNotOnServer = database.reportDao.getAllByMissionId(mission.id)
            .filterNot { it.isStoredOnServer }

        //Discard tasks and reports that were never stored on the server
        database.taskDao.deleteByIds(tasksNotOnServer.map { it.id }.toSet())
        database.reportDao.deleteByIds(reportsNotOnServer.map { it.id }.toSet())

        aggregateServerMediator.disconnect()

        // The dialog is shown through a lifecycle-aware presenter, so a boot that happens while
        // the activity is paused is shown on the next resume.
        parentJob.scope(CoroutineDispatchers.UI).launch {
            val activity = getActivity() as FragmentActivity
            val bootEventPresenter = BootMissionEventPresenter(mission)
            activity.lifecycle.addObserver(bootEventPresenter)
            // addObserver brings the new observer up to the lifecycle's current state. For a
            // resumed activity, onResume has therefore already set canShowDialogs before this
            // call.
            bootEventPresenter.show()
        }
    }

    /**
     * Unreachable-host and embedded JSON errors are logged under a user-facing portal message,
     * with the original error kept as the cause. All other errors are logged unchanged.
     */
    fun handleNetworkErrorMessage(error: Throwable) {
        when (error) {
            is JsonEmbeddedException,
            is UnknownHostException -> {
                val userFriendlyMessage = getString(R.string.portal_connection_error_message)
                logError(Throwable(userFriendlyMessage, error))
            }
            else -> {
                logError(error)
            }
        }
    }

    /**
     * Shows the mission-unavailable notice at most once per pending request, and only while the
     * activity is between resume and pause.
     */
    private class BootMissionEventPresenter(private val mission: Mission) : LifecycleObserver {
        private var canShowDialogs = false
        private var pendingEvent = false

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun onPause() {
            canShowDialogs = false
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun onResume() {
            canShowDialogs = true

            // A show() that arrived while paused is replayed here, and the pending flag is then
            // cleared.
            if (pendingEvent) {
                show()
            }
            clear()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroy() {
            clear()
        }

        /**
         * When shown, the presenter removes itself as an observer, so later resumes do not repeat
         * the notice.
         */
        fun show() {
            if (canShowDialogs) {
                parentJob.scope(CoroutineDispatchers.UI).launch {
                    val activity = getActivity()
                    (activity as FragmentActivity).lifecycle.removeObserver(this@BootMissionEventPresenter)

                    showConfirmationDialog(
                        context = activity,
                        message = activity.getString(R.string.mission_not_available_error_message),
                        positiveButtonText = mission.title,
                        negativeButtonVisible = false,
                        positivecallback = { }
                    )

                    // Navigation is not tied to the dialog's button, whose callback is empty.
                    // After a fixed 1000 ms, the navigator clears back to the mission list whether
                    // or not the user has tapped.
                    delay(1000)

                    coordinatorNavigator.clearToDestination(Screen.MISSION_LIST)
                }

            } else {
                // Only a flag is kept, so several calls while paused still produce one notice.
                pendingEvent = true
            }
        }

        fun clear() {
            pendingEvent = false
        }
    }

    /**
     * For example, leaving the map while a chat conversation is open still publishes true, because
     * the two flags are ORed.
     */
    fun setIsOnMissionMap(isOnScreen: Boolean) {
        isOnMissionMap = isOnScreen
        updateIsUserOnAvailableScreen()
    }

    fun setIsOnChatConversation(isOnScreen: Boolean) {
        isChatScreen = isOnScreen
        updateIsUserOnAvailableScreen()
    }

    private fun updateIsUserOnAvailableScreen() {
        val isUserOnAvailableScreen = isOnMissionMap || isChatScreen
        presenceAvailableScreenState.emitWithContext(isUserOnAvailableScreen, CoroutineDispatchers.COMPUTATION)
    }

    /**
     * Queues dialogs while the activity is paused and shows them in their original order on the
     * next resume, against the same activity's fragment manager.
     */
    private class DialogFragmentPresenter(val context: FragmentActivity) : LifecycleObserver {
        private var canShowDialogs = false
        private val pendingDialogs = ArrayList<DialogFragmentPresentation>()

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun onPause() {
            canShowDialogs = false
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun onResume() {
            canShowDialogs = true

            // Dialogs are shown before the queue is cleared, so each queued dialog is shown
            // exactly once.
            pendingDialogs.forEach { presentation ->
                presentation.dialog.show(context.supportFragmentManager, presentation.tag)
            }

            pendingDialogs.clear()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroy() {
            pendingDialogs.clear()
        }

        /**
         * A null tag is passed through unchanged to the fragment manager.
         */
        fun show(dialogFragment: DialogFragment, tag: String? = null) {
            if (canShowDialogs) {
                dialogFragment.show(context.supportFragmentManager, tag)
            } else {
                pendingDialogs.add(DialogFragmentPresentation(dialogFragment, tag))
            }
        }

        fun clear() {
            pendingDialogs.clear()
        }

        class DialogFragmentPresentation(val dialog: DialogFragment, val tag: String?)
    }

    /**
     * Sends an update only when the target differs from the current member state, so repeated
     * emissions with unchanged inputs send nothing. For example, app in use, on chat and currently
     * AWAY gives a copy with AVAILABLE.
     */
    private suspend fun determinePresenceTrigger(serverStatus: AggregateServerMediator.ServerStatus,
                                                 userPresence: MemberPresence,
                                                 isAppInUse: Boolean,
                                                 isUserOnAvailableScreen: Boolean) {
        if (serverStatus == AggregateServerMediator.ServerStatus.Disconnected) return //Do not try to send presence update when not on server

        // Both conditions are required: app in use but on a list screen still yields AWAY.
        val targetState = when {
            isAppInUse && isUserOnAvailableScreen -> MemberPresence.MemberState.AVAILABLE
            else -> MemberPresence.MemberState.AWAY
        }

        if (userPresence.memberState != targetState) {
            // Repeats the target-state condition only to label the debug log line.
            val stateName = when {
                isAppInUse && isUserOnAvailableScreen -> "AVAILABLE"
                else -> "AWAY"
            }

            val presenceTriggerState = "[InApp: $isAppInUse] [OnMap: $isUserOnAvailableScreen] • $stateName"
            Log.d("Presence Trigger", presenceTriggerState)

            val updatedPresence = userPresence.copy(memberState = targetState)
            aggregateServerMediator.sendMemberPresence(updatedPresence)
        }
    }

    //Kept between sync updates so the presenter created while synchronizing can be released afterwards
    private var dialogFragmentPresenter: DialogFragmentPresenter? = null
    private fun processSyncProgress(syncState: SyncState) {
        // The current mission is read on the collecting thread before the switch to the UI
        // dispatcher.
        val mission = database.currentMission()

        parentJob.scope(CoroutineDispatchers.UI).launch {
            when (syncState) {
                is SyncState.Synchronizing -> {
                    val activity = getActivity() as FragmentActivity
                    dialogFragmentPresenter = DialogFragmentPresenter(activity)
                    activity.lifecycle.addObserver(dialogFragmentPresenter!!)
                    val view = SynchronizingView().apply {
                        isCancelable = false

                        arguments = Bundle().apply {
                            // Requires a current mission; without one, the !! throws inside the UI
                            // coroutine.
                            putScreenArgs(Screen.Args.MISSION_ID, mission!!.id)
                        }
                    }

                    dialogFragmentPresenter?.show(view)
                }
                is SyncState.Idle,
                is SyncState.SyncComplete -> {
                    // Releasing the presenter drops any queued dialogs and stops its lifecycle
                    // callbacks. A dialog that is already showing is not dismissed here.
                    dialogFragmentPresenter?.let { presenter ->
                        val activity = getActivity() as FragmentActivity
                        presenter.clear()
                        activity.lifecycle.removeObserver(presenter)
                    }
                    // The counts of a completed sync get their own dialog.
                    if (syncState is SyncState.SyncComplete) {
                        // The sync-complete dialog is resolved from Koin by the screen's name,
                        // with the mission id as its argument. It is shown immediately, not
                        // through the presenter queue.
                        KoinInjector.koin().get<MviDialogFragment<*, *>>(named(Screen.SYNC_COMPLETE.name)) {
                            parametersOf(Bundle().apply { putScreenArgs(Screen.Args.MISSION_ID, mission!!.id) })
                        }.show((getActivity() as FragmentActivity).supportFragmentManager, Screen.SYNC_COMPLETE.name)
                    }
                }
                else -> { }
            }
        }
    }
}
