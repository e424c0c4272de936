/*
 * Turns single taps on the shared map into AddPoint actions and draws the resulting line in its
 * own graphics overlay, with the length shown in the panel. onViewCreated resets the shared
 * buttons, half-expands the panel, adds the overlay and replaces the map's touch listener.
 * onDestroyView hands the map back through resetMapViewState. setSharedMapViews must run before
 * onViewCreated, because sharedMapViews is lateinit.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.measure

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.esri.arcgisruntime.geometry.PointCollection
import com.esri.arcgisruntime.geometry.Polyline
import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.arcgisruntime.symbology.SimpleLineSymbol
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViews
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViewsCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import java.util.Locale

/**
 * The measure tool: each tap on the map adds a vertex to a line drawn on the map, and the panel
 * shows the line's length.
 */
class MeasureView : MviFragment<MeasureModel.ViewState, MeasureIntent.Action>(),
    SharedMapViewsCoordinator.SharedMapScreen {

    override var toolbarState: NavigationHostActivity.ToolbarState? = null

    /**
     * onViewCreated and onDestroyView read this without a null check, so accessing it before
     * setSharedMapViews has run throws.
     */
    private lateinit var sharedMapViews: SharedMapViews
    /**
     * There is one overlay per fragment instance. render clears and refills it, so it holds the
     * markers and line of the latest state.
     */
    private val graphicsOverlay = GraphicsOverlay()

    override fun setSharedMapViews(sharedMapViews: SharedMapViews) {
        this.sharedMapViews = sharedMapViews
    }

    override fun createMviComponent(): MviComponent<MeasureModel.ViewState, MeasureIntent.Action> =
        MviComponent(
            getKoin().get(named(Screen.MEASURE.name)) {
                parametersOf(arguments.getRequiredScreenArgs(Screen.Args.MISSION_ID))
            },
            getKoin().get(named(Screen.MEASURE.name))
        )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.measure_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedMapViews.sharedFABs.resetDefaultState()
        sharedMapViews.sharedPanel.bottomSheetState =
            SharedMapViews.SharedPanel.BottomSheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
        sharedMapViews.sharedMap.addGraphics(graphicsOverlay)
        val mapView = sharedMapViews.sharedMap.mapView
        // Overriding onSingleTapConfirmed and returning true consumes each single tap here, while
        // other gestures keep DefaultMapViewOnTouchListener's behaviour.
        sharedMapViews.sharedMap.setMapViewOnTouchListener(object : DefaultMapViewOnTouchListener(requireContext(), mapView) {
            override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
                // A tap that screenToLocation cannot turn into a map point returns null and adds
                // nothing.
                mapView.screenToLocation(android.graphics.Point(event.x.toInt(), event.y.toInt()))
                    ?.let { performAction(MeasureIntent.Action.AddPoint(it)) }
                return true
            }
        })
        view.findViewById<Button>(R.id.measure_clear_button).setOnClickListener {
            performAction(MeasureIntent.Action.Clear)
        }
    }

    override fun onDestroyView() {
        // The map gets its item taps back, and the measured line goes.
        sharedMapViews.sharedMap.resetMapViewState()
        super.onDestroyView()
    }

    override fun render(viewState: MeasureModel.ViewState) {
        toolbarState = NavigationHostActivity.ToolbarState(
            title = viewState.missionTitle,
            subTitle = getString(R.string.map_tool_measure),
            showBackButton = true
        )
        // All graphics are cleared first, so each render redraws every marker and the line from
        // the state alone.
        graphicsOverlay.graphics.clear()
        viewState.points.forEach {
            graphicsOverlay.graphics.add(Graphic(it, SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, MEASURE_COLOR, 8f)))
        }
        // A polyline needs at least two vertices. The collection takes the first point's spatial
        // reference, since every point comes from screenToLocation on the same map view.
        if (viewState.points.size > 1) {
            val points = PointCollection(viewState.points.first().spatialReference).apply {
                viewState.points.forEach { add(it) }
            }
            graphicsOverlay.graphics.add(Graphic(Polyline(points), SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, MEASURE_COLOR, 3f)))
        }
        // With fewer than two points there is no length to show, so the hint appears instead.
        requireView().findViewById<TextView>(R.id.measure_length_textView).text =
            if (viewState.points.size < 2) getString(R.string.measure_hint)
            else getString(R.string.measure_length, formatLength(viewState.lengthMeters))
    }

    /**
     * Lengths of 1000 m or more show in kilometres with two decimals, so 1534.2 gives 1.53 km.
     * Shorter lengths are rounded to whole metres, so 850.4 gives 850 m. Both use the default
     * locale's number format.
     */
    private fun formatLength(meters: Double): String =
        if (meters >= 1000) String.format(Locale.getDefault(), "%.2f km", meters / 1000)
        else String.format(Locale.getDefault(), "%.0f m", meters)

    companion object {
        // This ARGB value is shared by the markers and the line. The hex literal is beyond Int's
        // range, hence the Long-to-Int conversion.
        private const val MEASURE_COLOR = 0xFFE65100.toInt()
    }
}
