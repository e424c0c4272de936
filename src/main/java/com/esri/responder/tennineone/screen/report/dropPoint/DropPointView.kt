/*
 * Lets the user drop a single point on a shared map and send it back to the previous screen as a
 * location. onStart builds a point-mode SketchEditor and turns its vertex selection changes into
 * MVI actions. It also disables some map controls, collapses the bottom panel and installs the
 * editor on the shared map view. render carries out the action in each view state, updating the
 * coordinate text and select button or returning the result. setSharedMapViews must run before
 * onStart, and onStop caches the sketched point so the next onStart can restore it.
 */
package com.esri.responder.tennineone.screen.report.dropPoint

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.mapping.view.SketchCreationMode
import com.esri.arcgisruntime.mapping.view.SketchEditor
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViews
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViewsCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.common.util.formatLocation
import com.esri.responder.tennineone.common.util.getBitmapFromVectorDrawable
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import com.esri.responder.tennineone.common.util.isInsideMapExtent
import com.esri.responder.tennineone.common.util.onDone
import com.esri.responder.tennineone.common.util.toLocation
import com.esri.responder.tennineone.common.util.toast
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.android.synthetic.main.drop_point_layout.view.*
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

class DropPointView : MviFragment<DropPointModel.ViewState, DropPointIntent.Action>(),
    SharedMapViewsCoordinator.SharedMapScreen {

    private lateinit var reportFormId: String
    private lateinit var resultKey: String

    override lateinit var toolbarState: NavigationHostActivity.ToolbarState

    /**
     * Both parts come from Koin under the DROP_POINT qualifier; only the first is given the
     * mission id and report form id from the screen arguments.
     */
    override fun createMviComponent(): MviComponent<DropPointModel.ViewState, DropPointIntent.Action> =
        MviComponent(
            getKoin().get(named(Screen.DROP_POINT.name)) {
                parametersOf(
                    arguments?.getRequiredScreenArgs(Screen.Args.MISSION_ID),
                    arguments?.getRequiredScreenArgs(Screen.Args.REPORT_FORM_ID)
                )
            },
            getKoin().get(named(Screen.DROP_POINT.name))
        )

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.drop_point_layout, container, false).apply {

        // Kept for returnResult, which pairs it with the dropped location.
        reportFormId = arguments.getRequiredScreenArgs(Screen.Args.REPORT_FORM_ID)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Key under which returnResult hands the location back to the previous destination.
        resultKey = arguments.getRequiredScreenArgs(Screen.Args.RESULT_KEY)
    }

    private lateinit var sketchEditor: SketchEditor
    private lateinit var sharedMapViews: SharedMapViews

    override fun setSharedMapViews(sharedMapViews: SharedMapViews) {
        this.sharedMapViews = sharedMapViews
    }

    override fun onStart() {
        super.onStart()

        // A fresh editor is built on every start because onStop stops the previous one; this local
        // is copied into the field further down.
        val sketchEditor = SketchEditor()

        // create sketch editor selected vertex symbol
        val selectedVertexDrawable = requireActivity().getBitmapFromVectorDrawable(R.drawable.ic_drop_location_point)
        // The restore runs inside this callback, so a cached point is reinserted only after symbol
        // creation finishes, whether or not a symbol was produced.
        PictureMarkerSymbol.createAsync(BitmapDrawable(resources, selectedVertexDrawable)).onDone { result ->
            result.result?.let {
                it.offsetY = 11f
                sketchEditor.sketchStyle.selectedVertexSymbol = it
            }

            // restore point if exists
            val cPoint = cachedPoint
            // Cleared before use so the same cached point is not restored again on a later start.
            cachedPoint = null
            cPoint?.let {
                sketchEditor.insertVertexAfterSelectedVertex(it)
                dropPoint(it)
            }
        }

        // add selected vertex changed listener
        sketchEditor.addSelectedVertexChangedListener { event ->
            // if it is a sketch vertex
            if (event.sketchVertex != null) {
                // verify the location is in the map extent for offline map areas
                val map = sharedMapViews.sharedMap.mapView.map
                // Points on an online map are always accepted; on an offline map area only points
                // inside the map's extent are accepted.
                if (!sharedMapViews.sharedMap.isOfflineMapArea || event.sketchVertex.point.isInsideMapExtent(map)) {
                    // perform drop action if the location is an allowable location
                    performAction(DropPointIntent.Action.DropPoint(event.sketchVertex.point))
                } else {
                    // otherwise delete the point, show an error message and return
                    deletePoint()
                    toast(getString(R.string.eaf_element_not_in_map_extent_error_message))
                    // Leaves the listener without dispatching any action, because the rejected
                    // point was already removed.
                    return@addSelectedVertexChangedListener
                }

            } else {// otherwise perform delete action
                // A null vertex means nothing is selected any more, so it is handled the same way
                // as pressing delete.
                performAction(DropPointIntent.Action.DeletePoint())
            }
        }

        // keep the sketch editor
        this.sketchEditor = sketchEditor

        // set button actions
        requireView().drop_point_delete_imageButton.setOnClickListener { performAction(DropPointIntent.Action.DeletePoint()) }
        requireView().drop_point_select_imageButton.apply {
            // Starts disabled and is only enabled by dropPoint, so there is no return without a
            // point.
            isEnabled = false
            setOnClickListener {
                // Reads the vertex selected at click time from the editor captured in this start.
                performAction(DropPointIntent.Action.ReturnResult(sketchEditor.selectedVertex.point))
            }
        }

        // Map tools and location controls stay off while a point is being dropped.
        sharedMapViews.sharedFABs.mapToolsButtonEnable(false)
        sharedMapViews.sharedFABs.locationButtonEnable(false)

        // set bottom panel state
        val peekHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 58f, resources.displayMetrics).toInt()
        sharedMapViews.sharedPanel.bottomSheetState =
            SharedMapViews.SharedPanel.BottomSheetState(BottomSheetBehavior.STATE_COLLAPSED, peekHeight, false, false)

        // apply sketch editor to map view
        sharedMapViews.sharedMap.mapView.sketchEditor = sketchEditor
        // Started only after being attached to the map view, so taps on the map create point
        // vertices.
        sketchEditor.start(SketchCreationMode.POINT)
    }

    override fun render(viewState: DropPointModel.ViewState) {
        toolbarState = NavigationHostActivity.ToolbarState(
            title = viewState.missionTitle,
            subTitle = getString(R.string.drop_a_point),
            showBackButton = true
        )

        // Dispatches the action from the state to the matching UI helper, the same helpers the
        // sketch listener and buttons feed.
        viewState.action.getValue {
            when (it) {
                is DropPointIntent.Action.DeletePoint -> deletePoint()
                is DropPointIntent.Action.DropPoint -> dropPoint(it.point)
                is DropPointIntent.Action.ReturnResult -> returnResult(it.point)
            }
        }
    }

    private var cachedPoint: Point? = null// cached drop point location so it can be restored on the next start

    override fun onStop() {
        super.onStop()

        // cache the drop point location
        cachedPoint = sketchEditor.geometry?.extent?.center

        // stop the sketch editor
        sketchEditor.stop()
    }

    private fun deletePoint() {
        // cleanup sketch editor
        sketchEditor.clearGeometry()
        // Clearing the selection too keeps the select button from reading a stale vertex.
        sketchEditor.selectedVertex = null

        // update coordinates and button state
        requireView().drop_point_coordinates_textView.text = getString(R.string.no_location_defined)
        requireView().drop_point_select_imageButton.isEnabled = false
    }

    private fun dropPoint(point: Point) {
        // update coordinates and button state
        requireView().drop_point_coordinates_textView.text = point.toLocation(null).formatLocation()
        requireView().drop_point_select_imageButton.isEnabled = true
    }

    private fun returnResult(point: Point) {
        // create location from point
        val location = point.toLocation("DroppedPoint")

        // go back with selected location
        MainCoordinator.showPreviousDestinationWithResult(resultKey, Pair(reportFormId, location))
    }
}
