/*
 * Shows the mission's materials and forwards each row's download, cancel, view and delete taps,
 * plus download-all, to the model as Actions. render sets the toolbar and hands the adapter the
 * items with the offline flag. It also opens a viewer app for a file path the model asks to show.
 */
package com.esri.responder.tennineone.screen.missionOverview.missionMaterials

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.common.util.displayFileViewer
import com.esri.responder.tennineone.screen.missionOverview.missionMaterials.MaterialsIntent.Action
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named

/**
 * The mission's materials, on the device and available for download; a file on the device opens
 * in a viewer app.
 */
class MaterialsView : MviFragment<MaterialsModel.ViewState, Action>() {

    override lateinit var toolbarState: NavigationHostActivity.ToolbarState

    /**
     * Created once per fragment and kept across view recreation; only download-all carries no
     * material.
     */
    private val materialItemAdapter = MaterialItemAdapter(
        onDownload = { performAction(Action.Download(it)) },
        onDownloadAll = { performAction(Action.DownloadAll) },
        onCancelDownload = { performAction(Action.CancelDownload(it)) },
        onViewFile = { performAction(Action.ViewFile(it)) },
        onDeleteFile = { performAction(Action.DeleteFile(it)) }
    )

    /**
     * Neither lookup gets parameters, as the model takes its mission from the session instead of
     * the arguments.
     */
    override fun createMviComponent(): MviComponent<MaterialsModel.ViewState, Action> =
        MviComponent(
            getKoin().get(named(Screen.MISSION_MATERIALS.name)),
            getKoin().get(named(Screen.MISSION_MATERIALS.name))
        )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.materials_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.materials_recyclerView).adapter = materialItemAdapter
    }

    override fun onDestroyView() {
        // Runs before super, while requireView still returns the view; clearing the adapter keeps
        // the fragment-lived adapter from holding the destroyed RecyclerView.
        requireView().findViewById<RecyclerView>(R.id.materials_recyclerView).adapter = null
        super.onDestroyView()
    }

    override fun render(viewState: MaterialsModel.ViewState) {
        toolbarState = NavigationHostActivity.ToolbarState(
            title = viewState.missionTitle,
            subTitle = getString(R.string.mission_materials),
            showBackButton = true,
            showSettingsButton = true
        )
        // isOfflineMode is true while the model sees no portal connectivity.
        materialItemAdapter.updateState(viewState.items, viewState.isOfflineMode)
        // A path the model sets after a ViewFile action is opened with displayFileViewer.
        viewState.viewFile.getValue { displayFileViewer(it) }
    }
}
