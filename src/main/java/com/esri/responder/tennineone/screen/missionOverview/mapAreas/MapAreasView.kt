/*
 * Shows a mission's online map and its offline map areas in a pull-to-refresh list, and turns each
 * user gesture into a MapAreasIntent action sent through performAction. The MVI model and intent
 * are fetched from Koin under the MISSION_MAP_AREAS screen name. Each view state is handled in
 * render, which updates the toolbar, the refresh spinner, the adapter and the no-areas notice,
 * then carries out any pending navigation. The adapter is built lazily on first access, attached
 * in onViewCreated and detached in onDestroyView.
 */
package com.esri.responder.tennineone.screen.missionOverview.mapAreas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.database.entity.mission.OfflineMapArea
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.common.util.putScreenArgs
import com.esri.responder.tennineone.common.util.showErrorDialog
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named

class MapAreasView : MviFragment<MapAreasModel.ViewState, MapAreasIntent.Action>() {

    override lateinit var toolbarState: NavigationHostActivity.ToolbarState

    /**
     * The lazy adapter is created once per fragment instance, so it survives view recreation and
     * is reattached to each new RecyclerView.
     */
    private val mapAreasAdapter: MapItemAdapter by lazy {

        // Tapping a row opens a map: the online entry sends ViewOnlineMap, while an offline entry
        // sends ViewMapArea carrying its own OfflineMapArea.
        val onItemClick: (MapAreasModel.ViewState.MapItem) -> Unit = { mapItem ->
            when (mapItem) {
                is MapAreasModel.ViewState.MapItem.OnlineMap -> performAction(
                    MapAreasIntent.Action.ViewOnlineMap
                )
                is MapAreasModel.ViewState.MapItem.OfflineMap -> performAction(
                    MapAreasIntent.Action.ViewMapArea(mapItem.offlineMapArea)
                )
            }
        }

        // Making an item current follows the same split, with only offline entries passing their
        // OfflineMapArea along.
        val onMakeCurrent: (MapAreasModel.ViewState.MapItem) -> Unit = { mapItem ->
            when (mapItem) {
                is MapAreasModel.ViewState.MapItem.OnlineMap -> performAction(
                    MapAreasIntent.Action.MakeOnlineMapCurrent
                )
                is MapAreasModel.ViewState.MapItem.OfflineMap -> performAction(
                    MapAreasIntent.Action.MakeMapAreaCurrent(mapItem.offlineMapArea)
                )
            }
        }

        val onDownloadAll: () -> Unit = {
            performAction(MapAreasIntent.Action.DownloadAll)
        }

        val onDownload: (OfflineMapArea) -> Unit = { offlineMapArea ->
            performAction(MapAreasIntent.Action.Download(offlineMapArea))
        }
        val onRemove: (OfflineMapArea) -> Unit = { offlineMapArea ->
            performAction(MapAreasIntent.Action.RemoveDownloadedFile(offlineMapArea))
        }
        val onCancel: (OfflineMapArea) -> Unit = { offlineMapArea ->
            performAction(MapAreasIntent.Action.CancelDownload(offlineMapArea))
        }

        // The file transfer mediator is resolved from Koin here and handed straight to the adapter
        // rather than going through the model.
        val fileTransferMediator = getKoin().get<ResponderFileTransferMediator>()

        return@lazy MapItemAdapter(
            onAvailableItemSelected = onItemClick,
            onMakeCurrent = onMakeCurrent,
            onDownloadAll = onDownloadAll,
            onDownload = onDownload,
            onRemoveDownloadFile = onRemove,
            onCancelDownload = onCancel,
            downloadMediator = fileTransferMediator
        )
    }

    /**
     * Model and intent are looked up with the same named qualifier, so both come from this
     * screen's Koin bindings.
     */
    override fun createMviComponent() = MviComponent(
        model = getKoin().get<MviModel<MapAreasModel.ViewState, MapAreasIntent.Action>>(named(
            Screen.MISSION_MAP_AREAS.name)),
        intent = getKoin().get(named(Screen.MISSION_MAP_AREAS.name))
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.map_areas_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<SwipeRefreshLayout>(R.id.map_areas_swipeRefreshLayout)
            .setOnRefreshListener {
                performAction(MapAreasIntent.Action.Refresh)
            }

        requireView().findViewById<RecyclerView>(R.id.map_areas_recyclerView).apply {
            adapter = mapAreasAdapter
        }

        // The RecyclerView is new on each view creation, so it needs its divider added again each
        // time.
        requireView().findViewById<RecyclerView>(R.id.map_areas_recyclerView).addItemDecoration(
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        )
    }

    override fun onDestroyView() {
        // Clearing the adapter drops the RecyclerView's reference to the retained adapter, so the
        // adapter does not keep the destroyed view hierarchy reachable.
        requireView().findViewById<RecyclerView>(R.id.map_areas_recyclerView).adapter = null
        super.onDestroyView()
    }

    override fun render(viewState: MapAreasModel.ViewState) {
        // The toolbar is rebuilt on every render, taking its title from the mission in the current
        // state.
        toolbarState = NavigationHostActivity.ToolbarState(
            title = viewState.missionTitle,
            subTitle = getString(R.string.map_areas),
            showSettingsButton = true,
            showBackButton = true
        )

        requireView().findViewById<SwipeRefreshLayout>(R.id.map_areas_swipeRefreshLayout).isRefreshing =
            viewState.isLoading

        // An empty mapItems list skips this block, so the adapter keeps its last list and the
        // no-areas notice keeps its previous visibility.
        if (viewState.mapItems.isNotEmpty()) {
            mapAreasAdapter.updateData(
                mapAreas = viewState.mapItems,
                offlineMode = viewState.isOfflineMode
            )

            // The notice appears when the list has items but none is an OfflineMap. For example,
            // with only the online entry, filterIsInstance returns an empty list and the layout
            // becomes VISIBLE.
            if (viewState.mapItems.filterIsInstance<MapAreasModel.ViewState.MapItem.OfflineMap>()
                    .isEmpty()
            ) {

                requireView().findViewById<LinearLayout>(R.id.map_areas_unavailable_layout).visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.map_areas_unavailable_layout).visibility =
                    View.GONE
            }
        }

        // In offline mode the online map cannot be opened, so an error dialog is shown instead of
        // navigating.
        viewState.viewOnlineMapTransientAction?.getValue { mission ->
            if (viewState.isOfflineMode) {
                requireActivity().showErrorDialog(
                    getString(R.string.mission_map_area_unavailable_dialog_title),
                    getString(R.string.mission_map_area_unavailable_dialog_message),
                    getString(R.string.ok_string)
                )
            } else {
                MainCoordinator.showDestination(Screen.MISSION_MAP, Bundle().apply {
                    putScreenArgs(Screen.Args.MISSION_ID, mission.id)
                })
            }
        }

        // Opening an offline area passes both the mission id and the area id, whereas the online
        // path passes only the mission id.
        viewState.viewOfflineMapAreaTransientAction?.getValue { offlineMapArea ->
            MainCoordinator.showDestination(Screen.MISSION_MAP, Bundle().apply {
                putScreenArgs(Screen.Args.MISSION_ID, offlineMapArea.missionId)
                putScreenArgs(Screen.Args.OFFLINE_MAP_AREA_ID, offlineMapArea.id)
            })
        }
    }
}
