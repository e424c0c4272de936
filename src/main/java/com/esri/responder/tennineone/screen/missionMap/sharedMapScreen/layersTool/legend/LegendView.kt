/*
 * Renders LegendModel's view state as a flat list of text rows: a bold title row for each layer,
 * then one indented row for each legend entry. It reuses the layers layout and its list container.
 * Loading starts from onViewCreated with the shared map, and every row is rebuilt on each render.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.legend

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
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
 * The Legend tab: each layer's name followed by its legend entries.
 */
class LegendView : MviFragment<LegendModel.ViewState, LegendIntent.Action>(),
    SharedMapViewsCoordinator.SharedMapScreen {

    override val toolbarState: NavigationHostActivity.ToolbarState? = null

    private var sharedMapViews: SharedMapViews? = null

    override fun setSharedMapViews(sharedMapViews: SharedMapViews) {
        this.sharedMapViews = sharedMapViews
    }

    /**
     * Both parts are resolved from Koin under the Screen.LEGEND qualifier, and the first lookup
     * gets the mission id from the screen arguments.
     */
    override fun createMviComponent(): MviComponent<LegendModel.ViewState, LegendIntent.Action> =
        MviComponent(
            getKoin().get(named(Screen.LEGEND.name)) {
                parametersOf(arguments.getRequiredScreenArgs(Screen.Args.MISSION_ID))
            },
            getKoin().get(named(Screen.LEGEND.name))
        )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.layers_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Nothing is loaded unless the shared map views were set and the map view already has a
        // map.
        sharedMapViews?.sharedMap?.mapView?.map?.let { performAction(LegendIntent.Action.LoadLegend(it)) }
    }

    override fun render(viewState: LegendModel.ViewState) {
        val list = requireView().findViewById<LinearLayout>(R.id.layers_list_layout)
        // All rows are removed first, so a repeated render never duplicates entries.
        list.removeAllViews()
        viewState.legends.forEach { legend ->
            list.addView((layoutInflater.inflate(R.layout.legend_item_layout, list, false) as TextView).apply {
                // A layer with an error keeps its name inside the error string, and its legend
                // entries below are still listed.
                text = legend.error?.let { getString(R.string.layers_layer_error, legend.layerName) } ?: legend.layerName
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            })
            legend.legendInfo.forEach { info ->
                list.addView((layoutInflater.inflate(R.layout.legend_item_layout, list, false) as TextView).apply {
                    text = info.name
                    // Entries are indented by three times the item's own start padding, below
                    // their bold title.
                    setPaddingRelative(paddingStart * 3, paddingTop, paddingEnd, paddingBottom)
                })
            }
        }
    }
}
