/*
 * Keeps the map areas list current from two sources: a database and connectivity observer, and the
 * portal refresh. Both rebuild the rows with mapItems, which combines the stored mission, the
 * latest area list and the session's current map choice. Every state change goes through the
 * synchronized reduce, because updates arrive on IO, MVI and NETWORK coroutines. observeActions
 * starts the observer, then the action collector, then a first refresh.
 */
package com.esri.responder.tennineone.screen.missionOverview.mapAreas

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.OfflineMapArea
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.TransientValue
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.util.logError
import com.esri.responder.tennineone.screen.missionOverview.mapAreas.MapAreasIntent.Action
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The maps of the session's current mission: its online map and its offline map areas, with the
 * session's current one marked. Refresh fetches the areas from the portal; downloads go through the
 * map area file downloader, whose states the adapter follows.
 */
class MapAreasModel(
    private val db: ResponderDatabaseMediator,
    private val sessionRepo: ResponderSessionInfoRepository,
    private val network: ResponderNetworkMediator,
    fileTransfer: ResponderFileTransferMediator
) : MviModel<MapAreasModel.ViewState, Action> {

    /**
     * The two transient values are single-retrieval navigation requests. Null means no request has
     * been made yet.
     */
    data class ViewState(
        val missionTitle: String,
        val isLoading: Boolean = false,
        val mapItems: List<MapItem> = emptyList(),
        val isOfflineMode: Boolean = false,
        val viewOnlineMapTransientAction: TransientValue<Mission>? = null,
        val viewOfflineMapAreaTransientAction: TransientValue<OfflineMapArea>? = null
    ) : MviModel.ViewState {

        sealed class MapItem {
            /**
             * Each row reports whether it is the session's current map. mapItems works out that
             * flag when it builds the list.
             */
            abstract fun isCurrentMap(): Boolean

            data class OnlineMap(val title: String, val mission: Any, private val isCurrent: Boolean) : MapItem() {
                override fun isCurrentMap() = isCurrent
            }

            data class OfflineMap(val offlineMapArea: OfflineMapArea, private val isCurrent: Boolean) : MapItem() {
                override fun isCurrentMap() = isCurrent
            }
        }
    }

    /**
     * The model needs a session with a current mission when it is created, and both non-null
     * assertions throw otherwise. The mission id is fixed for the model's lifetime even if the
     * session later changes.
     */
    private val missionId = sessionRepo.sessionInfo!!.currentMissionId!!
    private val downloader = fileTransfer.mapAreaFileDownloader
    /**
     * Starts from the database. A successful refresh replaces it with the portal's copy, which
     * mapItems and the online-map actions then read.
     */
    private var mission: Mission = db.missionDao.getById(missionId)!!
    /**
     * The latest emission of the database area list. It stays empty until the first emission and
     * is what DownloadAll walks.
     */
    private var areas = emptyList<OfflineMapArea>()

    override var parentJob: ParentJob = ParentJob()

    override val viewStateStream = MutableStateFlow(ViewState(mission.title))

    override fun observeActions(flow: Flow<Action>) {
        parentJob.scope(CoroutineDispatchers.IO).launch {
            // combine emits only after both flows have emitted once, then again whenever either
            // changes. The offline flag is the inverse of portal connectivity, so connectivity
            // false with areas [A, B] gives isOfflineMode true and rows for A and B.
            combine(
                db.mapAreaDao.getAllByMissionIdObservable(missionId),
                network.portalConnectivity
            ) { areas, online -> areas to !online }
                .collect { (areas, offline) ->
                    this@MapAreasModel.areas = areas
                    reduce { it.copy(isOfflineMode = offline, mapItems = mapItems()) }
                }
        }
        // Actions are collected separately on the MVI dispatcher, so slow database work does not
        // hold them up.
        parentJob.scope(CoroutineDispatchers.MVI).launch {
            flow.collect { handleAction(it) }
        }
        // The first fetch starts immediately and shows the loading flag until it finishes.
        refresh()
    }

    private fun handleAction(action: Action) {
        when (action) {
            is Action.Refresh -> refresh()
            is Action.ViewOnlineMap -> reduce {
                it.copy(viewOnlineMapTransientAction = TransientValue(TransientValue.Type.SingleRetrieval, mission))
            }
            is Action.ViewMapArea -> reduce {
                it.copy(viewOfflineMapAreaTransientAction = TransientValue(TransientValue.Type.SingleRetrieval, action.offlineMapArea))
            }
            is Action.MakeOnlineMapCurrent -> makeCurrent(mission.mapId, null)
            is Action.MakeMapAreaCurrent -> makeCurrent(null, action.offlineMapArea.id)
            is Action.Download -> downloader.download(action.offlineMapArea)
            is Action.DownloadAll -> areas.filter {
                // Reads the state as it stands now and does not wait for it to change.
                val state = downloader.downloadState(it).value
                state is DownloadState.DOWNLOAD_AVAILABLE || state is DownloadState.UPDATE_AVAILABLE
            }.forEach { downloader.download(it) }
            is Action.RemoveDownloadedFile -> downloader.deleteDownload(action.offlineMapArea)
            is Action.CancelDownload -> downloader.cancelDownload(action.offlineMapArea)
        }
    }

    /**
     * Shows the loading flag, then clears it whether or not the fetch succeeds. If getMission
     * fails, the previous mission and title stay. If only getMissionMapAreas fails, the new
     * mission is kept. The rows shown here use the area list from the database observer.
     */
    private fun refresh() {
        reduce { it.copy(isLoading = true) }
        parentJob.scope(CoroutineDispatchers.NETWORK).launch {
            runCatching {
                mission = network.getMission(missionId)
                network.getMissionMapAreas(missionId)
            }.onFailure { it.logError() }
            reduce { it.copy(isLoading = false, missionTitle = mission.title, mapItems = mapItems()) }
        }
    }

    /**
     * With no session info nothing is saved, but the rows are still rebuilt from the unchanged
     * session.
     */
    private fun makeCurrent(mapId: String?, offlineMapAreaId: String?) {
        sessionRepo.sessionInfo?.let {
            sessionRepo.update(it.copy(currentMapId = mapId, currentOfflineMapAreaId = offlineMapAreaId))
        }
        reduce { it.copy(mapItems = mapItems()) }
    }

    /**
     * Example: mission map id "m1" with session map "m1" and no offline area marks the online row
     * current. Setting the session's offline area to "a2" unmarks the online row and marks area
     * a2. A mission without a map id produces only area rows.
     */
    private fun mapItems(): List<ViewState.MapItem> {
        val session = sessionRepo.sessionInfo
        val online = mission.mapId?.let {
            ViewState.MapItem.OnlineMap(mission.title, mission,
                session?.currentOfflineMapAreaId == null && session?.currentMapId == it)
        }
        return listOfNotNull(online) + areas.map {
            ViewState.MapItem.OfflineMap(it, session?.currentOfflineMapAreaId == it.id)
        }
    }

    /**
     * Makes the read, change and write of the state one step with respect to other reduce calls on
     * this model, so updates from different dispatchers are not lost.
     */
    @Synchronized
    private fun reduce(change: (ViewState) -> ViewState) {
        viewStateStream.value = change(viewStateStream.value)
    }
}
