/*
 * Shows one check box per row of LayersModel's view state and sends SetLayerVisible when a box is
 * toggled. The shared map views arrive through setSharedMapViews. onViewCreated reads the map from
 * them and sends LoadLayers, and each render rebuilds the list from scratch.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.layers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViews
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViewsCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * The Layers tab: one check box per layer and sublayer of the map; unchecking one hides it.
 */
class LayersView : MviFragment<LayersModel.ViewState, LayersIntent.Action>(),
    SharedMapViewsCoordinator.SharedMapScreen {

    override val toolbarState: NavigationHostActivity.ToolbarState? = null

    private var sharedMapViews: SharedMapViews? = null

    override fun setSharedMapViews(sharedMapViews: SharedMapViews) {
        this.sharedMapViews = sharedMapViews
    }

    /**
     * Both parts come from Koin under the Screen.LAYERS qualifier, and the first is given the
     * mission id from the screen arguments.
     */
    override fun createMviComponent(): MviComponent<LayersModel.ViewState, LayersIntent.Action> =
        MviComponent(
            getKoin().get(named(Screen.LAYERS.name)) {
                parametersOf(arguments.getRequiredScreenArgs(Screen.Args.MISSION_ID))
            },
            getKoin().get(named(Screen.LAYERS.name))
        )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.layers_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When no shared map views were set or the map view has no map yet, nothing is sent and
        // the list stays empty.
        sharedMapViews?.sharedMap?.mapView?.map?.let { performAction(LayersIntent.Action.LoadLayers(it)) }
    }

    override fun render(viewState: LayersModel.ViewState) {
        val list = requireView().findViewById<LinearLayout>(R.id.layers_list_layout)
        // Every render drops and re-inflates all rows, so a new check box carries no listener or
        // state over from the previous one.
        list.removeAllViews()
        viewState.rows.forEach { row ->
            val layer = row.layerViewState.layer
            val item = layoutInflater.inflate(R.layout.layers_item_layout, list, false) as CheckBox
            item.text = row.layerViewState.error?.let { getString(R.string.layers_layer_error, layer.name) } ?: layer.name
            // The checked state is set before the listener is attached, so filling in a row does
            // not send an action of its own.
            item.isChecked = row.isVisible
            // A row is disabled when its layer carries an error or cannot change its visibility.
            item.isEnabled = row.layerViewState.error == null && layer.canChangeVisibility()
            // The indent grows with depth: the start padding is multiplied by 1 at depth 0 and by
            // 3 at depth 1.
            item.setPaddingRelative(item.paddingStart * (1 + 2 * row.depth), item.paddingTop, item.paddingEnd, item.paddingBottom)
            item.setOnCheckedChangeListener { _, isChecked ->
                performAction(LayersIntent.Action.SetLayerVisible(layer, isChecked))
            }
            list.addView(item)
        }
    }
}
