/*
 * Shows the title, description and location of one map element that is passed as JSON in the
 * screen arguments. createMviComponent parses that JSON with Gson and hands the MapElement to the
 * model through Koin. onViewCreated half-expands the shared bottom sheet, and render fills the
 * toolbar and three text views.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.mapElementDetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViews
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViewsCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.common.system.SystemUtils
import com.esri.responder.tennineone.common.util.formatLocation
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * The details of one map element identified on the map (Args.IDENTIFY_RESULT, the element as JSON).
 */
class MapElementDetailsView : MviFragment<MapElementDetailsModel.ViewState, MapElementDetailsIntent.Action>(),
    SharedMapViewsCoordinator.SharedMapScreen {

    override var toolbarState: NavigationHostActivity.ToolbarState? = null

    private var sharedMapViews: SharedMapViews? = null

    override fun setSharedMapViews(sharedMapViews: SharedMapViews) {
        this.sharedMapViews = sharedMapViews
    }

    override fun createMviComponent(): MviComponent<MapElementDetailsModel.ViewState, MapElementDetailsIntent.Action> {
        // The element is rebuilt from the IDENTIFY_RESULT JSON with the shared Gson instance, so
        // the JSON's keys must match MapElement's property names.
        val mapElement = SystemUtils.gson.fromJson(
            arguments.getRequiredScreenArgs(Screen.Args.IDENTIFY_RESULT), MapElement::class.java
        )
        return MviComponent(
            getKoin().get(named(Screen.MAP_ELEMENT_DETAILS.name)) { parametersOf(mapElement) },
            getKoin().get(named(Screen.MAP_ELEMENT_DETAILS.name))
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.map_element_details_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The bottom sheet is left untouched when no shared map views were set.
        sharedMapViews?.sharedPanel?.bottomSheetState =
            SharedMapViews.SharedPanel.BottomSheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
    }

    override fun render(viewState: MapElementDetailsModel.ViewState) {
        // toolbarState is a var so that each render can replace it; the toolbar title is the
        // element's own title.
        toolbarState = NavigationHostActivity.ToolbarState(
            title = viewState.mapElement.title,
            subTitle = getString(R.string.map_element_details),
            showBackButton = true
        )
        requireView().findViewById<TextView>(R.id.map_element_details_title_textView).text = viewState.mapElement.title
        requireView().findViewById<TextView>(R.id.map_element_details_description_textView).text =
            viewState.mapElement.description
        // A null location, which comes from a geometry that failed to parse, shows the
        // unknown-location string instead.
        requireView().findViewById<TextView>(R.id.map_element_details_location_textView).text =
            viewState.location?.let { formatLocation(it) } ?: getString(R.string.map_element_location_unknown)
    }
}
