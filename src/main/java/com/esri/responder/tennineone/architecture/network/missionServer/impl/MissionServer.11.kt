package com.esri.responder.tennineone.architecture.network.missionServer.impl

import android.util.Log
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.arcgis.ArcGISData
import com.esri.responder.tennineone.architecture.database.entity.common.SyncItem
import com.esri.responder.tennineone.architecture.database.entity.common.enums.MemberType
import com.esri.responder.tennineone.architecture.database.entity.common.enums.PresenceStatus
import com.esri.responder.tennineone.architecture.database.entity.mission.LocationTrack
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.network.arcgis.toMemberState
import com.esri.responder.tennineone.architecture.network.missionServer.MissionServerMediator
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.PresenceData
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.coroutine.ParentJobImpl
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.esri.responder.tennineone.common.util.elapsedTimeStringDebug
import com.esri.responder.tennineone.common.util.isNowOrBefore
import java.time.Instant
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.WebSocketListener

internal class MissionServer @Inject constructor(
    private val network: ResponderNetworkMediator,
    private val db: ResponderDatabaseMediator,
    private val sessionInfoRepo: ResponderSessionInfoRepository
) : WebSocketListener(), MissionServerMediator {

    private var reconnectAttempts = 0
    private var reconnectConnectivityJob: Job? = null

    private val parentJob: ParentJob = ParentJobImpl()

    private fun attemptReconnect(mission: Mission, selfUser: Member) {
        // A reconnect starts only while reconnectAttempts is 0. Otherwise this call does nothing.
        if (reconnectAttempts == 0) {
            tryReconnect(mission, selfUser)
        }
    }

    private fun cancelReconnect() {
        reconnectConnectivityJob?.cancel()
        // Resetting the counter lets the next attemptReconnect start again.
        reconnectAttempts = 0
    }

    private fun tryReconnect(mission: Mission, selfUser: Member) {
        // Cancelling the previous job first means only one reconnect coroutine from this method is
        // running at a time.
        reconnectConnectivityJob?.cancel()

        // Launched under parentJob on the NETWORK dispatcher, so cancelling parentJob also ends
        // the reconnect.
        reconnectConnectivityJob = with(parentJob.scope(CoroutineDispatchers.NETWORK)) {
            launch {
                connectToServerReducerFlow(selfUser, mission)
            }
        }
    }

    /**
     * Splits stored tasks and their reports for resending. A task is in conflict when the server
     * lacks it or holds a newer edit.
     */
    private fun findConflicts(
        storedTasks: List<Task>,
        serverTasks: List<Task>,
        storedReports: List<Report>
    ): TaskAndReportConflictResult {
        val taskConflicts = mutableListOf<Task>()
        val taskConflictReport = mutableListOf<Report>()
        val duplicateTaskToDifferentReport = mutableMapOf<Task, Report>()

        storedTasks.forEach { storedTask ->

            // Find Matching Server Task
            val serverTask = serverTasks.find { it.id == storedTask.id }

            // Find Matching Report
            val associatedReport = storedTask.reportId?.let { reportId ->
                storedReports.find { it.id == reportId }
            }

            when {
                // Equal edit dates count as no conflict. A task with a linked report goes into the
                // duplicate map, so it is left out of both task lists and its report is left out
                // of both report lists.
                serverTask != null && storedTask.lastEditedDate >= serverTask.lastEditedDate -> {
                    associatedReport?.let { duplicateTaskToDifferentReport[storedTask] = it }
                }

                else -> { // Else Task is in conflict
                    taskConflicts += storedTask
                    associatedReport?.let { taskConflictReport += it }
                }
            }
        }

        // List minus removes every element equal to one in the other collection. Reports not
        // linked to any stored task end up in reportsWithNoConflicts.
        return TaskAndReportConflictResult(
            tasksWithNoConflicts = (storedTasks - taskConflicts - duplicateTaskToDifferentReport.keys),
            tasksWithConflicts = taskConflicts,
            reportsWithNoConflicts = (storedReports - taskConflictReport - duplicateTaskToDifferentReport.values),
            reportsWithConflicts = taskConflictReport,
            duplicateTaskAndConflictingReports = duplicateTaskToDifferentReport
        )
    }

    private suspend fun forwardStoredItems(
        mission: Mission,
        storedMessages: List<Message>,
        storedTasks: List<Task>,
        storedReports: List<Report>,
        storedReportForms: List<ReportForm>,
    ): List<SyncItem> = withContext(CoroutineDispatchers.NETWORK) {

        // Reports can only be forwarded with the mission's ArcGIS data
        if (storedReports.isNotEmpty()) {
            // The return value is discarded. The call is kept so that missing ArcGIS data throws
            // and fails the whole forward. With no stored reports, no lookup is made.
            getArcGISDataOrError(mission.id)
        }

        // The order is messages, tasks, reports, then report forms.
        storedMessages + storedTasks + storedReports + storedReportForms
    }

    private suspend fun fetchMissedMessages(mission: Mission) {
        val sessionInfo = sessionInfoRepo.getSessionInfo()
        // The window starts at the last login for this mission, or at mission creation if there is
        // none, and ends now. Only the number of fetched messages is used, for the log.
        val lastAuthorizationTime = sessionInfo?.lastLoginTime(mission.id)
        val startTime = lastAuthorizationTime ?: mission.createdDate
        val endTime = Instant.now()

        val numberOfMessages = network.getMessages(mission.id, startTime, endTime, false).size

        val elapsedTimeStringDebug = lastAuthorizationTime?.elapsedTimeStringDebug(endTime)
            ?: mission.createdDate.elapsedTimeStringDebug(endTime)


        Log.d("MissionServer", "Fetched Missed Messages: ($numberOfMessages) • $elapsedTimeStringDebug")

    }

    private suspend fun monitorPresenceStaleTimes() {


        while (true) {

            // The loop has no exit and ends only when its coroutine is cancelled at this delay.
            // Checking every 30 s means a track is cleared between about 298 s and 328 s after its
            // timestamp.
            delay(30_000L)
            Log.d("MissionServer", "[Processing Stale Times]")
            val currentMemberPresenceSet = missionMemberPresence.value
            val updatedMemberPresenceSet = reduce(currentMemberPresenceSet, Instant.now())

            // Emitted on the COMPUTATION dispatcher, replacing the whole presence set.
            missionMemberPresence.emitWithContext(
                updatedMemberPresenceSet,
                CoroutineDispatchers.COMPUTATION
            )
        }
    }

    /**
     * Applies a location update to the member with the same username. A track turns MANAGER into
     * BOTH and NONE into RESPONDER. An unknown username is added as an AVAILABLE RESPONDER. The
     * input set is not modified.
     */
    private fun reduce(
        memberPresenceSet: Set<MemberPresence>,
        locationTrack: LocationTrack
    ): Set<MemberPresence> {
        val newMemberPresenceSet = memberPresenceSet.toMutableSet()
        newMemberPresenceSet.firstOrNull { it.memberUserName == locationTrack.memberUsername }
            ?.let { presence ->
                val newPresence = when (presence.memberType) {
                    MemberPresence.MemberType.RESPONDER -> presence.copy(
                        locationTrack = locationTrack
                    )

                    MemberPresence.MemberType.MANAGER -> presence.copy(
                        memberType = MemberPresence.MemberType.BOTH,
                        locationTrack = locationTrack
                    )

                    MemberPresence.MemberType.BOTH -> presence.copy(locationTrack = locationTrack)
                    MemberPresence.MemberType.NONE -> presence.copy(
                        memberType = MemberPresence.MemberType.RESPONDER,
                        locationTrack = locationTrack
                    )
                }
                // The old entry must be removed before the copy is added, because the copy is a
                // different set element and would otherwise sit beside it.
                newMemberPresenceSet.remove(presence)
                newMemberPresenceSet.add(newPresence)
            } ?: run {
            newMemberPresenceSet.add(
                MemberPresence(
                    memberUserName = locationTrack.memberUsername,
                    memberType = MemberPresence.MemberType.RESPONDER,
                    memberState = MemberPresence.MemberState.AVAILABLE,
                    locationTrack = locationTrack
                )
            )
        }

        return newMemberPresenceSet
    }

    /**
     * Clears stale location tracks. A RESPONDER loses all presence and becomes NONE and
     * DISCONNECTED. BOTH falls back to MANAGER. MANAGER and NONE keep their type. Entries without
     * a track are returned unchanged, and toSet merges any entries that become equal.
     */
    private fun reduce(
        memberPresenceSet: Set<MemberPresence>,
        instant: Instant
    ): Set<MemberPresence> {
        return memberPresenceSet.map {
            it.locationTrack?.let { locationTrack ->

                if (isStale(locationTrack, instant)) {
                    when (it.memberType) {
                        MemberPresence.MemberType.RESPONDER -> it.copy(
                            memberType = MemberPresence.MemberType.NONE,
                            memberState = MemberPresence.MemberState.NONE,
                            memberConnectionType = MemberPresence.MemberConnectionType.DISCONNECTED,
                            locationTrack = null
                        )

                        MemberPresence.MemberType.MANAGER -> it.copy(locationTrack = null)
                        MemberPresence.MemberType.BOTH -> it.copy(
                            memberType = MemberPresence.MemberType.MANAGER,
                            locationTrack = null
                        )

                        MemberPresence.MemberType.NONE -> it.copy(locationTrack = null)
                    }
                } else {
                    it
                }
            } ?: run {
                it
            }
        }.toSet()
    }

    /**
     * The track is stale once timestamp + 300 000 ms is at or before instant + 2 s, which means
     * once it is at least 298 s old. For example, a track stamped 12:00:00 and checked at 12:04:58
     * compares 12:05:00 with 12:05:00 and is stale.
     */
    private fun isStale(track: LocationTrack, instant: Instant): Boolean {
        // Adding Threshold Factor of 5 minutes and 2 seconds
        return track.timestamp.plusMillis(300000).isNowOrBefore(instant.plusSeconds(2))
    }

    private fun reduce(
        memberPresenceSet: Set<MemberPresence>,
        presence: PresenceData.FeatureData
    ): Set<MemberPresence> {
        val mutableMemberPresenceSet = memberPresenceSet.toMutableSet()

        // Only the first entry with this username is replaced. Any other entries with the same
        // username stay in the set.
        val currentPresence =
            mutableMemberPresenceSet.firstOrNull { it.memberUserName == presence.memberUserName }
        currentPresence?.let {
            mutableMemberPresenceSet.remove(it)
        }
        mutableMemberPresenceSet.add(
            reduce(
                currentPresence,
                presence
            )
        )

        return mutableMemberPresenceSet
    }

    /**
     * Builds one member's next presence from a server presence event. A DISCONNECTED event always
     * sets connection NONE and drops the location track. Any other status sets connection SERVER
     * and keeps the current track.
     */
    private fun reduce(
        current: MemberPresence?,
        featureData: PresenceData.FeatureData
    ): MemberPresence {
        // With no current entry, or one whose memberType is null, a fresh entry is built with no
        // locationTrack passed. A disconnected member starts as NONE.
        return if (current == null || current.memberType == null) MemberPresence(
            memberUserName = featureData.memberUserName,
            memberType = when {
                featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                    when (featureData.memberType) {
                        MemberType.RESPONDER -> MemberPresence.MemberType.RESPONDER
                        MemberType.MANAGER -> MemberPresence.MemberType.MANAGER
                        MemberType.UNKNOWN -> MemberPresence.MemberType.NONE
                    }
                }

                else -> {
                    MemberPresence.MemberType.NONE
                }
            },
            memberState = featureData.presenceStatus.toMemberState(),
            memberConnectionType = when {
                featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                    MemberPresence.MemberConnectionType.SERVER
                }

                else -> {
                    MemberPresence.MemberConnectionType.NONE
                }
            }
        )
        else when (current.memberType) {
            MemberPresence.MemberType.RESPONDER -> current.copy(
                memberType = when {
                    featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                        when (featureData.memberType) {
                            MemberType.RESPONDER -> MemberPresence.MemberType.RESPONDER
                            MemberType.MANAGER -> MemberPresence.MemberType.BOTH
                            MemberType.UNKNOWN -> MemberPresence.MemberType.RESPONDER
                        }
                    }

                    else -> {
                        // A disconnect removes only the role it names from the current type. An
                        // UNKNOWN role leaves the type as it was.
                        when (featureData.memberType) {
                            MemberType.RESPONDER -> MemberPresence.MemberType.NONE
                            MemberType.MANAGER -> MemberPresence.MemberType.RESPONDER
                            MemberType.UNKNOWN -> MemberPresence.MemberType.RESPONDER
                        }
                    }
                },
                memberState = featureData.presenceStatus.toMemberState(),
                memberConnectionType = when {
                    featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                        MemberPresence.MemberConnectionType.SERVER
                    }

                    else -> {
                        MemberPresence.MemberConnectionType.NONE
                    }
                },
                locationTrack = when {
                    featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                        current.locationTrack
                    }

                    else -> {
                        null
                    }
                }
            )

            MemberPresence.MemberType.MANAGER -> current.copy(
                memberType = when {
                    featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                        when (featureData.memberType) {
                            MemberType.RESPONDER -> MemberPresence.MemberType.BOTH
                            MemberType.MANAGER -> MemberPresence.MemberType.MANAGER
                            MemberType.UNKNOWN -> MemberPresence.MemberType.MANAGER
                        }
                    }

                    else -> {
                        when (featureData.memberType) {
                            MemberType.RESPONDER -> MemberPresence.MemberType.MANAGER
                            MemberType.MANAGER -> MemberPresence.MemberType.NONE
                            MemberType.UNKNOWN -> MemberPresence.MemberType.MANAGER
                        }
                    }
                },
                memberState = featureData.presenceStatus.toMemberState(),
                memberConnectionType = when {
                    featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                        MemberPresence.MemberConnectionType.SERVER
                    }

                    else -> {
                        MemberPresence.MemberConnectionType.NONE
                    }
                },
                locationTrack = when {
                    featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                        current.locationTrack
                    }

                    else -> {
                        null
                    }
                }
            )

            MemberPresence.MemberType.BOTH -> current.copy(
                memberType = when {
                    featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                        when (featureData.memberType) {
                            MemberType.RESPONDER -> MemberPresence.MemberType.BOTH
                            MemberType.MANAGER -> MemberPresence.MemberType.BOTH
                            MemberType.UNKNOWN -> MemberPresence.MemberType.BOTH
                        }
                    }

                    else -> {
                        // When a BOTH member disconnects one role, the other role survives. For
                        // example, a MANAGER disconnect leaves RESPONDER.
                        when (featureData.memberType) {
                            MemberType.RESPONDER -> MemberPresence.MemberType.MANAGER
                            MemberType.MANAGER -> MemberPresence.MemberType.RESPONDER
                            MemberType.UNKNOWN -> MemberPresence.MemberType.BOTH
                        }
                    }
                },
                memberState = featureData.presenceStatus.toMemberState(),
                memberConnectionType = when {
                    featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                        MemberPresence.MemberConnectionType.SERVER
                    }

                    else -> {
                        MemberPresence.MemberConnectionType.NONE
                    }
                },
                locationTrack = when {
                    featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                        current.locationTrack
                    }

                    else -> {
                        null
                    }
                }
            )

            MemberPresence.MemberType.NONE -> current.copy(
                memberType = when {
                    featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                        when (featureData.memberType) {
                            MemberType.RESPONDER -> MemberPresence.MemberType.RESPONDER
                            MemberType.MANAGER -> MemberPresence.MemberType.MANAGER
                            MemberType.UNKNOWN -> MemberPresence.MemberType.NONE
                        }
                    }

                    else -> {
                        // A member with no role stays NONE on any disconnect.
                        when (featureData.memberType) {
                            MemberType.RESPONDER -> MemberPresence.MemberType.NONE
                            MemberType.MANAGER -> MemberPresence.MemberType.NONE
                            MemberType.UNKNOWN -> MemberPresence.MemberType.NONE
                        }
                    }
                },
                memberState = featureData.presenceStatus.toMemberState(),
                memberConnectionType = when {
                    featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                        MemberPresence.MemberConnectionType.SERVER
                    }

                    else -> {
                        MemberPresence.MemberConnectionType.NONE
                    }
                },
                locationTrack = when {
                    featureData.presenceStatus != PresenceStatus.DISCONNECTED -> {
                        current.locationTrack
                    }

                    else -> {
                        null
                    }
                }
            )
        }
    }

    /**
     * Throws a plain Exception when the DAO returns null for this mission.
     */
    private fun getArcGISDataOrError(missionId: String): ArcGISData =
        db.missionArcGISDataDao.getById(missionId)
            ?: throw Exception("Could not retrieve ArcGISData for Mission($missionId)")

    private fun checkMissionIdOrThrowError(missionId: String) {
        // Throws too when no mission is connected, because a null id never equals missionId.
        if (connectedMission?.id != missionId) {
            throw IllegalArgumentException("Message does not belong to connected mission")
        }
    }
}
