/*
 * Turns device location updates into LocationTrack values for one member and mission, and
 * publishes them on locationTrackFlow. Each public call copies the current MonitorState with one
 * field changed and hands it to reduce, which compares the old and new states and starts, restarts
 * or stops only the monitors whose inputs differ. Coroutines under one ParentJob do the work: one
 * turns locationFlow into tracks, and others watch screen status or app use and feed
 * areTracksActive back through reduce. While stopped, every update is only stored, and start
 * applies the stored settings at once.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.LocationTrack
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerSettings
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerSettings.ServerType
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.coroutine.maxTimeOrValueTrigger
import com.esri.responder.tennineone.common.system.SystemUtils
import com.esri.responder.tennineone.common.system.entity.ScreenStatus
import com.esri.responder.tennineone.common.util.toLocationTrack

import java.time.Instant

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/*
 * This class is responsible for managing when the location tracks are emitted from the app for
 * this member. As the mission server changes and new settings are updated, it monitors
 * the current state of the system and the currently updated state of the system to determine which
 * monitors to shut off/on and how/when to send tracks back to the server from this device.
 */
class LocationTrackTool(
    private val mission: Mission,
    private val selfUser: Member
) {

    // Stores a shared flow for publishing location tracks
    private val locationTrackSharedFlow = MutableSharedFlow<LocationTrack>()
    /**
     * Exposed read-only. A MutableSharedFlow built with no arguments has no replay or buffer, so
     * tracks emitted while nobody collects are dropped.
     */
    val locationTrackFlow: Flow<LocationTrack> = locationTrackSharedFlow

    /**
     * Replaced whole on every change and never mutated, so reduce can keep the previous value to
     * compare against.
     */
    private var state: MonitorState = MonitorState()
    private val parentJob = ParentJob()
    /**
     * Not set to null when cancelled, so reduce checks isActive to tell whether the location
     * collector must be relaunched.
     */
    private var locationToolJob: Job? = null
    /**
     * Null means no collector is running; updateLocationTrackStateMonitor tests this to avoid
     * launching a second one.
     */
    private var screenStateJob: Job? = null
    private var appInUseJob: Job? = null

    /**
     * Every public entry point locks this instance, the same lock the screen and app-use
     * collectors take, so all state changes are serialized.
     */
    @Synchronized fun start() = reduce(state.copy(isRunning = true))

    @Synchronized fun stop() = reduce(state.copy(isRunning = false))

    @Synchronized fun updateSettings(settings: ServerSettings) = reduce(state.copy(settings = settings))

    @Synchronized fun updateServer(serverType: ServerSettings.ServerType) = reduce(state.copy(server = serverType))

    @Synchronized
    private fun reduce(nextState: MonitorState) {
        val currentState = state
        state = nextState

        // Any state that is not running stops everything, even when it was already stopped.
        if (!nextState.isRunning) {
            stopAllMonitors()
        } else if (!currentState.isRunning && nextState.isRunning) {
            updateAllMonitors()
        } else if (currentState.isRunning && nextState.isRunning) {
            val locationToolJob = locationToolJob
            // Example: the screen turns off, areTracksActive becomes false, and the branch below
            // cancels the job; when the screen turns on, the job exists but is inactive, so both
            // location monitors are restarted.
            if (state.areTracksActive && locationToolJob != null && !locationToolJob.isActive) {
                updateMinLocationIntervalMonitor()
                updateReportingTypeMonitor()
            } else if (state.areTracksActive) {
                // Restarting the location tool only when its interval changed avoids dropping and
                // re-registering the location observer on unrelated updates.
                if(minLocationIntervalDiff(currentState, nextState)) {
                    updateMinLocationIntervalMonitor()
                }
                if(reportingTypeDiff(currentState, nextState)) {
                    updateReportingTypeMonitor()
                }
            } else {
                stopMonitoringLocationTool()
            }

            // The nested reduce calls made from updateLocationTrackStateMonitor change only
            // areTracksActive, so settings match and this test is false there, which ends the
            // recursion.
            if(locationTrackStateDiff(currentState, nextState)) {
                updateLocationTrackStateMonitor()
            }
        }
    }

    /**
     * The location tool is started before the track collector is launched; the last call may then
     * reduce again and stop both if tracks are inactive.
     */
    private fun updateAllMonitors() {
        updateMinLocationIntervalMonitor()
        updateReportingTypeMonitor()
        updateLocationTrackStateMonitor()
    }

    private fun stopAllMonitors() {
        stopMonitoringLocationTool()
        stopMonitoringScreenState()
        stopMonitoringAppUseState()

        // Cancelling the parent also cancels any child coroutine still running under it.
        parentJob.cancel()
    }

    /**
     * The job field keeps its cancelled reference; see the isActive check in reduce.
     */
    private fun stopMonitoringLocationTool() {
        locationToolJob?.cancel()
        if(SystemUtils.locationTool.isActive()) {
            SystemUtils.locationTool.stopObserving()
        }
    }

    /**
     * Clearing the field lets the null guard in updateLocationTrackStateMonitor launch a fresh
     * collector later.
     */
    private fun stopMonitoringScreenState() {
        screenStateJob?.cancel()
        screenStateJob = null
        SystemUtils.screenStatusTool.stopObserving()
    }

    private fun stopMonitoringAppUseState() {
        appInUseJob?.cancel()
        appInUseJob = null
        SystemUtils.screenStatusTool.stopObserving()
    }

    /**
     * Example: STATIC observes at staticReportFrequency(server), DYNAMIC at
     * dynamicMinimumReportFrequency(server); the observer is stopped first so only one
     * registration exists.
     */
    private fun updateMinLocationIntervalMonitor() {
        if(SystemUtils.locationTool.isActive()) {
            SystemUtils.locationTool.stopObserving()
        }
        SystemUtils.locationTool.startObserving(
            minLocationInterval(state.settings, state.server)
        )
    }

    /**
     * Cancelling first keeps at most one collector emitting tracks, even when the reporting type
     * switches.
     */
    private fun updateReportingTypeMonitor() {
        locationToolJob?.cancel()
        when(state.settings.locationReportingType) {
            ServerSettings.LocationReportingType.STATIC -> {
                // The frequency is read from state when the coroutine runs, not when it is
                // launched.
                locationToolJob = parentJob.scope(CoroutineDispatchers.COMPUTATION).launch {
                    SystemUtils.locationTool.locationFlow
                        .maxTimeOrValueTrigger(state.settings.staticReportFrequency(state.server))
                        .collect {
                            // Each track is stamped with the current time, the member's user name
                            // and the mission id.
                            locationTrackSharedFlow.emit(
                                it.toLocationTrack(selfUser.userName, mission.id, Instant.now())
                            )
                        }
                }
            }
            ServerSettings.LocationReportingType.DYNAMIC -> {
                // Captured before launch, so later threshold changes take effect only through a
                // relaunch triggered by reportingTypeDiff.
                val distanceThreshold = state.settings.dynamicDistanceThresholdInMeters()
                locationToolJob = parentJob.scope(CoroutineDispatchers.COMPUTATION).launch {
                    SystemUtils.locationTool.locationFlow
                        .maxTimeOrValueTrigger(
                            state.settings.dynamicMaximumReportFrequency(state.server)
                        ) { first, second ->
                            first.distanceTo(second) >= distanceThreshold
                        }
                        .collect {
                            locationTrackSharedFlow.emit(
                                it.toLocationTrack(selfUser.userName, mission.id, Instant.now())
                            )
                        }
                }
            }
        }
    }

    /**
     * Maps track state and option to what drives areTracksActive: two options set it directly, two
     * launch collectors that update it on every emission.
     */
    private fun updateLocationTrackStateMonitor() {
        when(state.settings.locationTrackState) {
            ServerSettings.LocationTrackState.ACTIVE -> {
                when(state.settings.locationTrackOption) {
                    ServerSettings.LocationTrackOption.BROADCAST_DISABLED -> {
                        stopMonitoringScreenState()
                        stopMonitoringAppUseState()
                        // Reenters reduce with unchanged settings, which stops the location tool
                        // because tracks become inactive.
                        reduce(state.copy(areTracksActive = false))
                    }
                    ServerSettings.LocationTrackOption.BROADCAST_WHEN_USING_APP -> {
                        stopMonitoringScreenState()
                        // Repeated calls while this option stays selected leave the existing
                        // collector in place.
                        if (appInUseJob == null) {
                            appInUseJob = parentJob.scope(CoroutineDispatchers.NETWORK).launch {
                                SystemUtils.appUseState.collect {
                                    // The collector runs on the NETWORK dispatcher, so it takes
                                    // the instance lock before reducing.
                                    synchronized(this@LocationTrackTool) { reduce(state.copy(areTracksActive = it)) }
                                }
                            }
                            SystemUtils.screenStatusTool.startObserving()
                        }
                    }
                    ServerSettings.LocationTrackOption.BROADCAST_BACKGROUND_PHONE_OPEN -> {
                        stopMonitoringAppUseState()
                        if(screenStateJob == null) {
                            screenStateJob = parentJob.scope(CoroutineDispatchers.NETWORK).launch {
                                // SCREEN_ON makes tracks active; every other status makes them
                                // inactive.
                                SystemUtils.screenStatusTool.screenStatusFlow.collect { status ->
                                    synchronized(this@LocationTrackTool) { reduce(state.copy(areTracksActive = status == ScreenStatus.SCREEN_ON)) }
                                }
                            }
                            SystemUtils.screenStatusTool.startObserving()
                        }
                    }
                    ServerSettings.LocationTrackOption.BROADCAST_BACKGROUND_ALWAYS -> {
                        stopMonitoringScreenState()
                        stopMonitoringAppUseState()
                        reduce(state.copy(areTracksActive = true))
                    }
                }
            }
            // Inactive tracking ignores the option and turns off both watchers.
            ServerSettings.LocationTrackState.INACTIVE -> {
                stopMonitoringScreenState()
                stopMonitoringAppUseState()
                reduce(state.copy(areTracksActive = false))
            }
        }
    }

    /**
     * Example: switching STATIC to DYNAMIC when the static frequency equals the dynamic minimum
     * frequency gives false, so the location tool is not restarted.
     */
    private fun minLocationIntervalDiff(current: MonitorState, other: MonitorState): Boolean {
        return minLocationInterval(other.settings, other.server) !=
                minLocationInterval(current.settings, current.server)
    }

    private fun minLocationInterval(settings: ServerSettings, server: ServerType): Long {
        return when (settings.locationReportingType) {
            ServerSettings.LocationReportingType.STATIC -> {
                settings.staticReportFrequency(server)
            }
            ServerSettings.LocationReportingType.DYNAMIC -> {
                settings.dynamicMinimumReportFrequency(server)
            }
        }
    }

    /**
     * True when the reporting type changes, when the input for the current type changes, or when
     * dynamicMaximumReportFrequency differs; that last comparison is made for either type.
     */
    private fun reportingTypeDiff(current: MonitorState, other: MonitorState): Boolean {
        return current.settings.locationReportingType != other.settings.locationReportingType ||
                (current.settings.locationReportingType == ServerSettings.LocationReportingType.STATIC &&
                other.settings.staticReportFrequency(other.server) !=
                        current.settings.staticReportFrequency(current.server)) ||
                (current.settings.locationReportingType == ServerSettings.LocationReportingType.DYNAMIC &&
                other.settings.dynamicDistanceThresholdInMeters() !=
                        current.settings.dynamicDistanceThresholdInMeters()) ||
                other.settings.dynamicMaximumReportFrequency(other.server) !=
                current.settings.dynamicMaximumReportFrequency(current.server)
    }

    /**
     * Only these two settings decide which watcher runs, so other setting changes leave the
     * watchers alone.
     */
    private fun locationTrackStateDiff(current: MonitorState, other: MonitorState): Boolean {
        return current.settings.locationTrackState != other.settings.locationTrackState ||
                current.settings.locationTrackOption != other.settings.locationTrackOption
    }

    /**
     * Defaults describe a stopped tool with tracks inactive, a DISCONNECTED server and default
     * settings.
     */
    data class MonitorState(
        val isRunning: Boolean = false,
        val areTracksActive: Boolean = false,
        val server: ServerType = ServerType.DISCONNECTED,
        val settings: ServerSettings = ServerSettings()
    )

}
