/*
 * Builds and keeps the mission map screen's view state in one MutableStateFlow. The constructor
 * picks the map to load and reads the title and the sensor flag once. observeActions then starts
 * collectors on database, Bluetooth and action flows. Each collector folds its latest value into
 * the state through the synchronized update. All of them share one scope made from a child of
 * parentJob.
 */
package com.esri.responder.tennineone.screen.missionMap

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.TransientValue
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.feature.bluetooth.BluetoothMediator
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * The mission map's state: which map to load (the mission's web map, or the offline map area's
 * downloaded file), the mission title, the unread counts for the bottom navigation and the state
 * of the paired smart button and mesh radio.
 */
class MissionMapContainerModel(
    private val missionId: String,
    private val offlineMapAreaId: String?,
    private val teamId: String?,
    private val db: ResponderDatabaseMediator,
    private val sessionInfoRepository: ResponderSessionInfoRepository,
    private val network: ResponderNetworkMediator,
    private val fileTransfer: ResponderFileTransferMediator,
    private val flic2: BluetoothMediator,
    private val goTenna: BluetoothMediator
) : MviModel<MissionMapContainerModel.ViewState, MissionMapContainerIntent.Action> {

    override var parentJob = ParentJob()

    /**
     * Declared before viewStateStream because Kotlin runs property initializers top to bottom, and
     * the initial state reads mission.title and calls mapLoadType(). An unknown id throws
     * IllegalArgumentException while the model is being built.
     */
    private val mission = db.missionDao.getById(missionId)
        ?: throw IllegalArgumentException("No mission $missionId")

    override val viewStateStream = MutableStateFlow(
        ViewState(
            loadMap = mapLoadType(),
            missionTitle = mission.title,
            isSensorEnabled = sessionInfoRepository.sessionInfo?.currentPortalSelfInfo
                ?.sensorIntegrations?.firstOrNull()?.enabled ?: false
        )
    )

    /**
     * The offline map wins only when three things hold: an offline area id was given, the area is
     * in the database, and its downloader reports DOWNLOADED or UPDATE_AVAILABLE, both of which
     * carry a file path. For example, an area in UPDATE_AVAILABLE still opens its existing file.
     * Any other download state falls through to the mission's web map. The team is looked up only
     * when teamId is set, and it travels with either choice.
     */
    private fun mapLoadType(): ViewState.MapLoadType {
        val team = teamId?.let { db.teamDao.getById(it) }
        val offlineMapArea = offlineMapAreaId?.let { db.mapAreaDao.getById(it) }
        if (offlineMapArea != null) {
            // The download state's current value is read once, so later download progress does not
            // change the map chosen here.
            val filePath = when (val state = fileTransfer.mapAreaFileDownloader.downloadState(offlineMapArea).value) {
                is DownloadState.DOWNLOADED -> state.filePath
                is DownloadState.UPDATE_AVAILABLE -> state.filePath
                else -> null
            }
            if (filePath != null) {
                return ViewState.MapLoadType.OfflineMap(filePath, offlineMapArea.title, team)
            }
        }
        return ViewState.MapLoadType.OnlineMap(mission.mapId ?: "", mission.title, team)
    }

    /**
     * The state is read and replaced under the model's lock, so two collectors updating different
     * fields cannot drop each other's change.
     */
    @Synchronized
    private fun update(change: (ViewState) -> ViewState) {
        viewStateStream.value = change(viewStateStream.value)
    }

    override fun observeActions(flow: Flow<MissionMapContainerIntent.Action>) {
        val scope = CoroutineScope(CoroutineDispatchers.MVI + parentJob.child())
        val selfUserName = sessionInfoRepository.sessionInfo?.currentUserName
        // Unread messages are recounted over the mission's whole message list each time that list
        // emits.
        db.messageDao.getAllByMissionIdObservable(missionId)
            .onEach { messages -> update { it.copy(unreadMessages = messages.count { message -> message.isUnread }) } }
            .launchIn(scope)
        db.taskDao.getAllByMissionIdObservable(missionId)
            .onEach { tasks ->
                val now = Instant.now()
                update {
                    it.copy(unreadTasks = tasks.count { task ->
                        task.assigneeUserName == selfUserName && task.staleTime > now &&
                            task.status == Task.Status.ASSIGNED
                    })
                }
            }
            .launchIn(scope)
        // A changed web map of the mission offers a refresh of the map shown.
        db.missionDao.getByIdObservable(missionId)
            .onEach { updated ->
                if (updated != null) {
                    val loadMap = viewStateStream.value.loadMap
                    update { it.copy(missionTitle = updated.title) }
                    // Only an online map follows a changed mapId. An offline map stays as it is,
                    // and a null mapId leaves the current map alone. The new map keeps the team of
                    // the map it replaces.
                    if (loadMap is ViewState.MapLoadType.OnlineMap && updated.mapId != null && updated.mapId != loadMap.id) {
                        update {
                            // showRefreshMap is single-retrieval, so the refresh prompt is handed
                            // to the view once for each web-map change.
                            it.copy(
                                loadMap = ViewState.MapLoadType.OnlineMap(updated.mapId, updated.title, loadMap.team),
                                showRefreshMap = TransientValue(TransientValue.Type.SingleRetrieval, Unit)
                            )
                        }
                    }
                }
            }
            .launchIn(scope)
        // Each smart-button connection state is wrapped as a single-retrieval value, so the view
        // handles every change once.
        flic2.connectionState
            .onEach { state ->
                update { it.copy(smartButtonConnectionState = TransientValue(TransientValue.Type.SingleRetrieval, state)) }
            }
            .launchIn(scope)
        // A null system info clears the battery level.
        goTenna.systemInfo
            .onEach { info -> update { it.copy(goTennaBatteryLevel = info?.batteryLevel) } }
            .launchIn(scope)
        // The action flow is collected in the same scope as the other collectors.
        flow.launchIn(scope)
    }

    data class ViewState(
        val loadMap: MapLoadType,
        val reloadMap: TransientValue<Unit> = TransientValue(),
        val showRefreshMap: TransientValue<Unit> = TransientValue(),
        val missionTitle: String,
        val unreadMessages: Int = 0,
        val unreadTasks: Int = 0,
        val smartButtonConnectionState: TransientValue<BluetoothMediator.ConnectionState> = TransientValue(),
        val isSensorEnabled: Boolean,
        val goTennaBatteryLevel: Int? = null
    ) : MviModel.ViewState {

        /**
         * The team is held in the sealed base class, so the view reads it the same way for online
         * and offline maps.
         */
        sealed class MapLoadType(val team: Team?) {
            class OnlineMap(val id: String, val title: String, team: Team? = null) : MapLoadType(team)
            class OfflineMap(val filePath: String, val title: String, team: Team? = null) : MapLoadType(team)
        }
    }
}
