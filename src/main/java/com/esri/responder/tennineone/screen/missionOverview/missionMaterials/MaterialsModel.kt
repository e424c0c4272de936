/*
 * Keeps the current mission's materials, each paired with its live download state, and applies the
 * user's actions through the material file downloader. observeActions starts three coroutines. One
 * merges the database list, per-material download states and portal connectivity into the view
 * state. One handles actions, and one asks the server once for the mission's materials. Both the
 * merge and the actions write the state through the synchronized reduce.
 */
package com.esri.responder.tennineone.screen.missionOverview.missionMaterials

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState
import com.esri.responder.tennineone.architecture.database.entity.mission.Material
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.TransientValue
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.util.logError
import com.esri.responder.tennineone.screen.missionOverview.missionMaterials.MaterialsIntent.Action
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The materials of the session's current mission with their download states. Downloads, cancels
 * and removals go through the material file downloader; a file on the device is handed to the view
 * to open.
 */
class MaterialsModel(
    private val db: ResponderDatabaseMediator,
    sessionRepo: ResponderSessionInfoRepository,
    private val network: ResponderNetworkMediator,
    fileTransfer: ResponderFileTransferMediator
) : MviModel<MaterialsModel.ViewState, Action> {

    data class MaterialItemState(val material: Material, val downloadState: DownloadState)

    data class ViewState(
        val missionTitle: String,
        val items: List<MaterialItemState> = emptyList(),
        val isOfflineMode: Boolean = false,
        val viewFile: TransientValue<String> = TransientValue()
    ) : MviModel.ViewState

    /**
     * Throws at construction when there is no session or no current mission; the model stays bound
     * to that mission.
     */
    private val missionId = sessionRepo.sessionInfo!!.currentMissionId!!
    private val downloader = fileTransfer.materialFileDownloader

    override var parentJob: ParentJob = ParentJob()

    /**
     * Starts with the mission's title from a synchronous database read, or an empty title when the
     * mission row is missing.
     */
    override val viewStateStream = MutableStateFlow(ViewState(db.missionDao.getById(missionId)?.title ?: ""))

    @OptIn(ExperimentalCoroutinesApi::class)
    override fun observeActions(flow: Flow<Action>) {
        parentJob.scope(CoroutineDispatchers.IO).launch {
            // Each new list drops the previous per-material subscriptions. An empty list needs its
            // own flowOf, since combine over no flows completes without emitting and the old items
            // would stay on screen. Otherwise combine emits the whole list whenever one material's
            // state changes. The following combine emits on a change of either items or
            // connectivity, with isOfflineMode as the inverse of connectivity.
            db.materialDao.getAllByMissionIdObservable(missionId)
                .flatMapLatest { materials ->
                    if (materials.isEmpty()) flowOf(emptyList())
                    else combine(materials.map { material ->
                        downloader.downloadState(material).map { MaterialItemState(material, it) }
                    }) { it.toList() }
                }
                .combine(network.portalConnectivity) { items, online -> items to !online }
                .collect { (items, offline) -> reduce { it.copy(items = items, isOfflineMode = offline) } }
        }
        parentJob.scope(CoroutineDispatchers.MVI).launch {
            flow.collect { handleAction(it) }
        }
        parentJob.scope(CoroutineDispatchers.NETWORK).launch {
            // Only failures are handled here, by logging; the result is not used in this model.
            runCatching { network.getMissionMaterials(missionId) }.onFailure { it.logError() }
        }
    }

    private fun handleAction(action: Action) {
        // DownloadAll reads the items already in the state, so only DOWNLOAD_AVAILABLE and
        // UPDATE_AVAILABLE materials are queued. States DOWNLOADED, DOWNLOAD_AVAILABLE and
        // UPDATE_AVAILABLE start two downloads, and before the first list arrives none start.
        // ViewFile hands on the device path of a DOWNLOADED or UPDATE_AVAILABLE material and
        // ignores other states.
        when (action) {
            is Action.Download -> downloader.download(action.material)
            is Action.DownloadAll -> viewStateStream.value.items
                .filter { it.downloadState is DownloadState.DOWNLOAD_AVAILABLE || it.downloadState is DownloadState.UPDATE_AVAILABLE }
                .forEach { downloader.download(it.material) }
            is Action.CancelDownload -> downloader.cancelDownload(action.material)
            is Action.DeleteFile -> downloader.deleteDownload(action.material)
            is Action.ViewFile -> when (val state = downloader.downloadState(action.material).value) {
                is DownloadState.DOWNLOADED -> reduce { it.copy(viewFile = TransientValue(TransientValue.Type.SingleRetrieval, state.filePath)) }
                is DownloadState.UPDATE_AVAILABLE -> reduce { it.copy(viewFile = TransientValue(TransientValue.Type.SingleRetrieval, state.filePath)) }
                else -> Unit
            }
        }
    }

    /**
     * The IO collector and the MVI action handler both update the state; locking the model makes
     * each read-copy-write atomic, so one update cannot overwrite another.
     */
    @Synchronized
    private fun reduce(change: (ViewState) -> ViewState) {
        viewStateStream.value = change(viewStateStream.value)
    }
}
