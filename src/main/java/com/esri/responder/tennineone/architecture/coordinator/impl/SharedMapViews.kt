/*
 * Keeps a map screen's bottom navigation bar, bottom sheet panel, floating action buttons and
 * ArcGIS map view in step with one another. The outer class installs all cross-part listeners at
 * construction. Picking a navigation item notifies registered listeners and raises the panel.
 * Panel state changes show or hide the buttons and uncheck items on collapse, and map rotation
 * shows and turns the compass button. SharedMap owns the MapView and loads portal or offline maps,
 * SharedPanel wraps a BottomSheetBehavior and snaps drags, and SharedFABs tracks which buttons may
 * show. saveState nests each part's Bundle under its own key and returns the detached ArcGISMap
 * beside it, which restoreState takes back, map first.
 */
package com.esri.responder.tennineone.architecture.coordinator.impl

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.Basemap
import com.esri.arcgisruntime.mapping.MobileMapPackage
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.arcgisruntime.mapping.view.LocationDisplay
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.common.BasemapType
import com.esri.responder.tennineone.architecture.dependencyInjection.getActivity
import com.esri.responder.tennineone.architecture.dependencyInjection.getString
import com.esri.responder.tennineone.architecture.network.arcgis.SyncedPortal
import com.esri.responder.tennineone.common.util.isInsideMapExtent
import com.esri.responder.tennineone.common.util.PermissionUtils
import com.esri.responder.tennineone.common.util.onDone
import com.esri.responder.tennineone.common.util.logError
import com.esri.responder.tennineone.common.util.selectedItem
import com.esri.responder.tennineone.common.util.setDebounceListener
import com.esri.responder.tennineone.common.util.toast
import com.esri.responder.tennineone.common.util.uncheckAllItems
import com.esri.responder.tennineone.common.util.visibilityToggle
import com.esri.responder.tennineone.screen.missionMap.MapItemsView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlin.math.abs

/**
 * Holds the three shared parts plus the navigation bar. Its init block wires the bar, the panel,
 * the rotation events and the location and compass buttons together, so constructing it is all the
 * setup these parts need to react to each other.
 */
class SharedMapViews(
    val sharedMap: SharedMap,
    val sharedFABs: SharedFABs,
    val sharedPanel: SharedPanel,
    private val bottomNavigationView: BottomNavigationView,
) {

//------------------------ Init Block
//------------------------ ----------

    init {
        // Starts with no item checked, matching the collapsed panel that the SharedPanel
        // constructor sets up.
        uncheckAllMenuItems()
        // restoreState checks the saved item again. The view's own saved state would check the
        // last item picked even when all were unchecked since.
        bottomNavigationView.isSaveEnabled = false

        // Bottom Navigation View

        bottomNavigationView.setOnNavigationItemSelectedListener { menuItem ->

            selectedMenuItem = menuItem
            // Listeners hear of the new item before showPanelIfHidden moves a collapsed panel to
            // half-expanded; an already open panel keeps its height.
            showBottomNavListeners.forEach { it.invoke(menuItem) }
            sharedPanel.showPanelIfHidden()
            menuItem.isChecked = true

            // Returning true lets the BottomNavigationView treat the item as selected.
            true
        }
        // Runs when the view's selected item is tapped again. If the panel is open but the item
        // was unchecked, the listeners are told again and the panel is left alone. Otherwise the
        // tap toggles the panel: a collapsed panel opens half-expanded and the item is checked and
        // announced, while an open panel collapses and every item is unchecked.
        bottomNavigationView.setOnNavigationItemReselectedListener { menuItem ->

            if (sharedPanel.isPanelShown && menuItem.isChecked.not()) {
                showBottomNavListeners.forEach { it.invoke(menuItem) }
            } else {
                // panelToggleShownOrHidden returns true only when it opened the panel from
                // collapsed, so true means there is now a panel to fill.
                if (sharedPanel.panelToggleShownOrHidden()) {
                    menuItem.isChecked = true
                    selectedMenuItem = menuItem
                    showBottomNavListeners.forEach { it.invoke(menuItem) }
                } else {
                    selectedMenuItem = null
                    uncheckAllMenuItems()
                }
            }
        }

        // Panel
        sharedPanel.addPanelStateListener { panelState ->
            when (panelState) {
                // Only resting states change the buttons; states in between leave them as they
                // are.
                BottomSheetBehavior.STATE_SETTLING -> Unit
                // Buttons hide while the panel is fully expanded and come back at half-expanded or
                // collapsed.
                BottomSheetBehavior.STATE_EXPANDED -> sharedFABs.hide()
                BottomSheetBehavior.STATE_COLLAPSED -> {
                    sharedFABs.show()
                    // A collapsed panel leaves no item checked, so the navigation bar matches a
                    // panel that is out of view.
                    uncheckAllMenuItems()
                }
                BottomSheetBehavior.STATE_DRAGGING -> Unit
                BottomSheetBehavior.STATE_HALF_EXPANDED -> sharedFABs.show()
                else -> Unit
            }
        }

        // FABs
        sharedFABs.setDefaultActionButtonListener()
        // A rotation of more than 5 degrees either way shows the compass, turned opposite to the
        // map. For example, 30 degrees turns the compass to -30, and 3 degrees hides it and resets
        // its rotation to 0. SharedFABs.show relies on that 0 to keep the compass hidden.
        sharedMap.addRotationListener { mapRotation: Float ->
            if (abs(mapRotation) > 5) {
                sharedFABs.compassButtonShow()
                sharedFABs.compassButtonRotation(-mapRotation)
            } else {
                sharedFABs.compassButtonHide()
                sharedFABs.compassButtonRotation(0.0f)
            }
        }

        // Each tap moves the location display's auto-pan mode along a cycle. RECENTER goes to
        // COMPASS_NAVIGATION with the compass icon, and OFF, NAVIGATION or COMPASS_NAVIGATION go
        // back to RECENTER with the location icon after north is restored. For an offline map
        // area, a device position outside the map's extent shows a toast and leaves the mode
        // unchanged.
        sharedFABs.setLocationButtonListener {
            // Without a map on the view there is no location display to drive, so the tap only
            // shows the unavailable message.
            if (sharedMap.mapView.map != null) {
                val map = sharedMap.mapView.map
                val locationDisplay = sharedMap.mapView.locationDisplay
                // Before the first location fix there is no position to check or follow.
                val location = locationDisplay.location ?: return@setLocationButtonListener
                val mapPoint = location.position
                // A point's extent is an envelope around that single position, which is what
                // isInsideMapExtent is given along with the map.
                val envelopeGeometry = mapPoint.extent

                // Any other auto-pan mode ignores the tap.
                when (sharedMap.mapView.locationDisplay.autoPanMode) {
                    LocationDisplay.AutoPanMode.RECENTER -> {

                        // Only offline map areas check the extent; for other maps the mode
                        // switches wherever the device is.
                        if (sharedMap.isOfflineMapArea) {
                            if (sharedMap.isOfflineMapArea) {
                                if (envelopeGeometry.isInsideMapExtent(map).not()) {
                                    toast(getString(R.string.eaf_element_not_in_map_extent_error_message))
                                    return@setLocationButtonListener
                                }
                                //otherwise everything is fine, proceed as usual
                            } else {
                                toast(getString(R.string.eaf_element_not_in_map_extent_error_message))
                                return@setLocationButtonListener
                            }
                        }

                        this@SharedMapViews.sharedFABs.setLocationButtonImageResource(R.drawable.ic_compass)
                        // The icon and the mode change together, so the icon always shows the mode
                        // that was just entered.
                        sharedMap.mapView.locationDisplay.autoPanMode = LocationDisplay.AutoPanMode.COMPASS_NAVIGATION
                    }

                    LocationDisplay.AutoPanMode.OFF,
                    LocationDisplay.AutoPanMode.NAVIGATION,
                    LocationDisplay.AutoPanMode.COMPASS_NAVIGATION -> {

                        if (sharedMap.isOfflineMapArea) {
                            if (sharedMap.isOfflineMapArea) {
                                if (envelopeGeometry.isInsideMapExtent(map).not()) {
                                    toast(getString(R.string.eaf_element_not_in_map_extent_error_message))
                                    return@setLocationButtonListener
                                }
                                //otherwise everything is fine, proceed as usual
                            } else {
                                toast(getString(R.string.eaf_element_not_in_map_extent_error_message))
                                return@setLocationButtonListener
                            }
                        }

                        this@SharedMapViews.sharedFABs.setLocationButtonImageResource(R.drawable.ic_location)
                        // The RECENTER mode is set in the onDone callback of the rotation request,
                        // so it is applied after the call to turn the map to north rather than
                        // alongside it.
                        sharedMap.mapView
                            .setViewpointRotationAsync(0.0)
                            .onDone { sharedMap.mapView.locationDisplay.autoPanMode = LocationDisplay.AutoPanMode.RECENTER }
                    }
                    else -> Unit
                }
            } else {
                toast(getString(R.string.unavailable))
            }
        }
        // Turns the map back to north; the rotation listener then hides the compass once the
        // rotation is 5 degrees or less. The auto-pan mode is not touched, and only the location
        // button's icon is reset.
        sharedFABs.setCompassButtonListener {
            sharedMap.mapView.setViewpointRotationAsync(0.0)
            this@SharedMapViews.sharedFABs.setLocationButtonImageResource(R.drawable.ic_location)
        }
    }

//------------------------ State Handling
//------------------------ --------------

    fun saveState(): Pair<ArcGISMap?, Bundle> {

        val stateBundle = Bundle()
        // The checked item's id is stored so restoreState can check the same menu item again. With
        // none checked it is left out, and restoreState unchecks them all.
        this.bottomNavigationView.selectedItem()?.let { stateBundle.putInt("defaultBottomNavigationView.selectedItemId", it.itemId) }

        // The map part detaches its ArcGISMap from the view and stops mapItemsView, so the view
        // shows no map from here until restoreState. The map comes back in the Pair rather than in
        // the Bundle.
        val mapStateBundle = this.sharedMap.saveState()
        stateBundle.putBundle("sharedMapStateBundle", mapStateBundle.second)

        val sharedFABsBundle = this.sharedFABs.saveState()
        stateBundle.putBundle("sharedFABsState", sharedFABsBundle)

        val sharedPanelBundle = this.sharedPanel.saveState()
        stateBundle.putBundle("sharedPanelState", sharedPanelBundle)

        // restoreState treats a missing value as visible.
        stateBundle.putBoolean(
            "sharedBottomNavigationVisibility",
            bottomNavigationView.visibility == View.VISIBLE
        )

        // The caller must hand both halves back to restoreState: the Bundle alone cannot bring the
        // map back.
        return Pair(mapStateBundle.first, stateBundle)
    }

    /**
     * Each part is restored only when its nested Bundle is present. A missing map bundle therefore
     * leaves the view without a map and without a started location display. The order is map,
     * panel, buttons, bar visibility, and then the checked item.
     */
    fun restoreState(map: ArcGISMap?, state: Bundle) {

        state.getBundle("sharedMapStateBundle")?.let {
            this.sharedMap.restoreState(map, it)
        }

        state.getBundle("sharedPanelState")?.let {
            this.sharedPanel.restoreState(it)
        }

        state.getBundle("sharedFABsState")?.let {
            this.sharedFABs.restoreState(it)
        }

        val bottomNavigationViewVisible =
            state.getBoolean("sharedBottomNavigationVisibility", true)
        bottomNavigationView.visibilityToggle(bottomNavigationViewVisible)

        if (state.containsKey("defaultBottomNavigationView.selectedItemId")) {
            val selectedItemId = state.getInt("defaultBottomNavigationView.selectedItemId")
            // The item is checked on the view only; unlike checkItem, this does not set
            // selectedMenuItem.
            this.bottomNavigationView.menu.findItem(selectedItemId).isChecked = true
        } else {
            uncheckAllMenuItems()
        }
    }

    /**
     * The map and its loaded identifiers are kept; only selections, the touch listener and
     * overlays are reset on the map side.
     */
    fun resetDefaultState() {
        this.uncheckAllMenuItems()
        this.sharedPanel.resetDefaultState()
        this.sharedFABs.resetDefaultState()
        this.sharedMap.resetDefaultState()
    }

//------------------------ Bottom Navigation Implementation
//------------------------ -------------------------------

    private val showBottomNavListeners = mutableListOf<(MenuItem) -> Unit>()
    /**
     * Follows the item checked through this class and is cleared whenever all items are unchecked.
     */
    private var selectedMenuItem: MenuItem? = null

    /**
     * Listeners run each time an item is picked, and on a reselect that opens the panel or finds
     * it already open. There is no way to remove one.
     */
    fun addOnShowBottomNavigationListener(listener: (MenuItem) -> Unit) {
        showBottomNavListeners.add(listener)
    }

    fun uncheckAllMenuItems() {
        this.selectedMenuItem = null
        bottomNavigationView.uncheckAllItems()
    }

    /**
     * An id that is not in the menu is ignored. Checking here neither notifies listeners nor opens
     * the panel.
     */
    fun checkItem(menuItemId: Int) {
        bottomNavigationView.menu.findItem(menuItemId)?.let { menuItem ->
            selectedMenuItem = menuItem
            menuItem.isChecked = true
        }
    }

    /**
     * saveState records this visibility, and restoreState applies it again.
     */
    fun toggleBottomNavigationVisibility(isVisible: Boolean) {
        bottomNavigationView.visibilityToggle(isVisible)
    }

//------------------------ Nested Classes
//------------------------ --------------

    class SharedMap(
        val isOfflineMapArea: Boolean,
        val mapView: MapView,
        private val mapLoadingView: View,
        val mapItemsView: MapItemsView
    ) {

        /**
         * Only overlays added through addGraphics are tracked, so resetGraphicOverlayState removes
         * these and leaves any others on the view.
         */
        private val graphicsOverlays = mutableListOf<GraphicsOverlay>()
        /**
         * Holds the map from the last successful load. A later load of the same id or path puts it
         * back on the view instead of fetching again.
         */
        private var cachedMapState: ArcGISMap? = null
        /**
         * Set true by a successful load and false by a failed one. It is also carried through
         * saveState and restoreState.
         */
        private var isMapLoaded = false
        /**
         * Holds the type last requested through setBaseMapType.
         */
        private var basemapType = BasemapType.DEFAULT
        /**
         * Holds the basemap the loaded map came with, so that the DEFAULT type can put it back
         * after another type was chosen.
         */
        private var loadedDefaultBasemap: Basemap? = null
        /**
         * Captured from the view at construction. resetMapViewOnTouchListener checks only whether
         * it is non-null.
         */
        private var savedViewOnTouchListener: View.OnTouchListener?
        private var loadedMapTitle = ""
        /**
         * At most one of the id and the file path is non-empty: a portal load blanks the path and
         * an offline load blanks the id. reloadMap picks its source by which one is set.
         */
        private var loadedMapId = ""
        private var loadedMapFilePath = ""
        /** The web map the shown mission names now: a reload of a portal map loads this one. */
        var missionMapId: String? = null

        /**
         * Replaces the view's touch listener with mapItemsView and starts it. saveState stops it
         * and restoreState starts it again.
         */
        init {
            savedViewOnTouchListener = mapView.onTouchListener
            mapView.onTouchListener = mapItemsView

            mapItemsView.start()
        }

        /**
         * Reads through to the view, so this is whichever map was set last, whether fetched or
         * taken from the cache.
         */
        fun getArcGISMap(): ArcGISMap {
            return mapView.map
        }

        /**
         * Records the viewpoint as bounding-geometry JSON together with the load flags and
         * identifiers, then detaches the map. For example, after loading portal map "m1" the
         * Bundle holds loadedMapId "m1" and an empty loadedMapFilePath.
         */
        fun saveState(): Pair<ArcGISMap?, Bundle> {

            val stateBundle = Bundle()

            // Captured before the view's map is cleared below. Both are null while no map has
            // loaded yet.
            val map: ArcGISMap? = mapView.map

            // With no viewpoint yet, a null string is stored, and restoreState skips the viewpoint
            // when it reads null back.
            stateBundle.putString(
                "viewPoint",
                mapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY)?.toJson()
            )
            stateBundle.putBoolean("isMapLoaded", this.isMapLoaded)
            stateBundle.putString("loadedMapTitle", this.loadedMapTitle)
            stateBundle.putString("loadedMapId", this.loadedMapId)
            stateBundle.putString("loadedMapFilePath", this.loadedMapFilePath)

            // From here the view shows no map until restoreState, or a load, sets one again.
            mapView.map = null
            mapItemsView.stop()

            return Pair(map, stateBundle)
        }

        /**
         * A null map leaves whatever the view already has. The location display is set up again on
         * every restore, and missing keys keep the current field values.
         */
        fun restoreState(arcGISMap: ArcGISMap?, state: Bundle) {

            if (arcGISMap != null) {
                mapView.map = arcGISMap
            }

            setupMapRequiredViews()

            // The viewpoint is applied after the map is set, so it lands on the restored map.
            state.getString("viewPoint")?.let {
                mapView.setViewpoint(Viewpoint.fromJson(it))
            }

            this.isMapLoaded = state.getBoolean("isMapLoaded", this.isMapLoaded)
            this.loadedMapTitle = state.getString("loadedMapTitle", this.loadedMapTitle)
            this.loadedMapId = state.getString("loadedMapId", this.loadedMapId)
            this.loadedMapFilePath = state.getString("loadedMapFilePath", this.loadedMapFilePath)

            mapItemsView.start()
        }

        fun resetDefaultState() {
            mapItemsView.clearAllSelections()
            resetMapViewState()
        }

        /**
         * Leaves the map itself and the loaded identifiers untouched.
         */
        fun resetMapViewState() {
            resetMapViewOnTouchListener()
            resetGraphicOverlayState()
        }

        /**
         * Puts mapItemsView back as the view's touch listener, but only if the view had a listener
         * at construction. Otherwise this does nothing, and any listener set through
         * setMapViewOnTouchListener stays in place.
         */
        fun resetMapViewOnTouchListener() {
            savedViewOnTouchListener?.let {
                mapView.onTouchListener = mapItemsView
            }
        }

        /**
         * The listener is only assigned when a different instance is currently set.
         */
        fun setMapViewOnTouchListener(onTouchListener: View.OnTouchListener) {
            if (mapView.onTouchListener != onTouchListener) {
                mapView.onTouchListener = onTouchListener
            }
        }

        /**
         * Removes from the view only the overlays this class added, then forgets them so a later
         * addGraphics can add them again.
         */
        fun resetGraphicOverlayState() {
            this.graphicsOverlays.forEach { graphicsOverlay ->
                mapView.graphicsOverlays.remove(graphicsOverlay)
            }
            this.graphicsOverlays.clear()
        }

        /**
         * A duplicate is ignored, so each overlay is on the view at most once through this path.
         */
        fun addGraphics(graphicsOverlay: GraphicsOverlay) {
            if (this.graphicsOverlays.contains(graphicsOverlay).not()) {
                this.graphicsOverlays.add(graphicsOverlay)
                mapView.graphicsOverlays.add(graphicsOverlay)
            }
        }

        fun clearAllSelections() {
            this.mapItemsView.clearAllSelections()
        }

        /**
         * Each call registers another listener on the view, and none are removed. The map's
         * rotation is passed on as a Float in degrees.
         */
        fun addRotationListener(listener: (Float) -> Unit) {
            mapView.addMapRotationChangedListener {
                val mapRotation = it.source.mapRotation.toFloat()
                listener.invoke(mapRotation)
            }
        }

        /**
         * Derives the current type from the basemap's name. When it equals the requested type,
         * nothing changes, not even the stored type. Otherwise a new basemap is built for that
         * type. DEFAULT puts back the basemap of the loaded map; before any load that leaves the
         * basemap as it is, while still recording DEFAULT.
         */
        fun setBaseMapType(basemapType: BasemapType) {
            val currentBasemapName = mapView.map.basemap.name
            val currentBasemapType = BasemapType.fromPortalItemName(currentBasemapName)
            if (basemapType != currentBasemapType) {
                this.basemapType = basemapType
                when (basemapType) {
                    BasemapType.LIGHT_GRAY_CANVAS ->
                        mapView.map.basemap =
                            Basemap.createLightGrayCanvasVector()
                    BasemapType.DARK_GRAY_CANVAS ->
                        mapView.map.basemap =
                            Basemap.createDarkGrayCanvasVector()
                    BasemapType.IMAGERY ->
                        mapView.map.basemap =
                            Basemap.createImagery()
                    BasemapType.IMAGERY_WITH_LABELS ->
                        mapView.map.basemap =
                            Basemap.createImageryWithLabels()
                    BasemapType.NATIONAL_GEOGRAPHIC ->
                        mapView.map.basemap =
                            Basemap.createNationalGeographic()
                    BasemapType.OCEANS ->
                        mapView.map.basemap =
                            Basemap.createOceans()
                    BasemapType.OPEN_STREET_MAP ->
                        mapView.map.basemap =
                            Basemap.createOpenStreetMap()
                    BasemapType.STREETS ->
                        mapView.map.basemap =
                            Basemap.createStreets()
                    BasemapType.TERRAIN_WITH_LABELS ->
                        mapView.map.basemap =
                            Basemap.createTerrainWithLabelsVector()
                    BasemapType.TOPOGRAPHIC ->
                        mapView.map.basemap =
                            Basemap.createTopographicVector()
                    BasemapType.DEFAULT -> {
                        this.loadedDefaultBasemap?.let { mapView.map.basemap = it }
                    }
                }
            }
        }

        /**
         * Starts the location display. If its data source stops with an error and location
         * permission is missing, permission is requested through the current activity.
         */
        private fun setupMapRequiredViews() {
            mapView.locationDisplay.apply {

                // add location display datasource status listener
                this.addDataSourceStatusChangedListener { dataSourceStatusChangedEvent ->
                    if (dataSourceStatusChangedEvent.isStarted.not() && dataSourceStatusChangedEvent.error != null) {
                        val mapFragment = getActivity()
                        if (PermissionUtils.checkLocationPermissions(mapFragment).not()) {
                            PermissionUtils.requestLocationPermissions(mapFragment)
                        }
                    }
                }

                // start location display
                this.startAsync()
            }
        }

        /**
         * Handles three cases. If the same id is already loaded but the view holds another map,
         * for example after saveState cleared it, the cached map is put back without fetching. If
         * the same id is loaded and the cached map is showing, it returns true at once. Otherwise
         * it fetches. A failed fetch leaves the view, the cache and the identifiers as they were,
         * clears isMapLoaded, and returns false.
         */
        suspend fun loadPortalMap(portalMapId: String, mapTitle: String): Boolean {
            return when {
                loadedMapId == portalMapId && mapView.map != cachedMapState -> {
                    mapView.map = cachedMapState
                    setupMapRequiredViews()
                    true
                }

                loadedMapId == portalMapId -> {
                    true
                }

                else -> {
                    // The loading view stays visible while the fetch suspends, and it is hidden
                    // again on both success and failure.
                    mapLoadingView.visibility = View.VISIBLE
                    try {
                        val newMap = SyncedPortal.getPortalMap(portalMapId)
                        mapView.map = newMap
                        cachedMapState = newMap
                        // The fetched map's own basemap is kept for setBaseMapType's DEFAULT case.
                        loadedDefaultBasemap = newMap.basemap
                        loadedMapTitle = mapTitle
                        loadedMapId = portalMapId
                        // Blanking the path makes reloadMap treat this as a portal map.
                        loadedMapFilePath = ""
                        isMapLoaded = true
                        mapLoadingView.visibility = View.GONE
                        // Location display is set up only after the new map is on the view.
                        setupMapRequiredViews()
                        true
                    } catch (exception: Exception) {
                        exception.logError()
                        toast(getString(R.string.eaf_error_loading_last_map, mapTitle))
                        isMapLoaded = false
                        mapLoadingView.visibility = View.GONE
                        false
                    }
                }
            }
        }

        /**
         * Follows the same three cases as loadPortalMap, keyed on the file path. The map comes
         * from a MobileMapPackage opened at that path.
         */
        suspend fun loadOfflineMap(offlineMapFilePath: String, mapTitle: String): Boolean {
            return when {
                loadedMapFilePath == offlineMapFilePath && mapView.map != cachedMapState -> {
                    mapView.map = cachedMapState
                    setupMapRequiredViews()
                    true
                }
                loadedMapFilePath == offlineMapFilePath -> {
                    true
                }
                else -> {
                    mapLoadingView.visibility = View.VISIBLE
                    try {
                        val offlineMapPackage = MobileMapPackage(offlineMapFilePath)
                        val newMap = SyncedPortal.getPortalMap(offlineMapPackage)
                        mapView.map = newMap
                        cachedMapState = newMap
                        loadedDefaultBasemap = newMap.basemap
                        loadedMapTitle = mapTitle
                        // Blanking the id makes reloadMap take its offline branch for this map.
                        loadedMapId = ""
                        loadedMapFilePath = offlineMapFilePath
                        isMapLoaded = true
                        mapLoadingView.visibility = View.GONE
                        setupMapRequiredViews()
                        true
                    } catch (exception: Exception) {
                        exception.logError()
                        toast(getString(R.string.eaf_error_loading_last_map, mapTitle))
                        isMapLoaded = false
                        mapLoadingView.visibility = View.GONE
                        false
                    }
                }
            }
        }

        suspend fun reloadMap(): Boolean {
            // Cancels and drops the cached map, then blanks the id or path so the load call falls
            // through to its fetch branch instead of returning early. The title is passed in again
            // because it is blanked here too. A failed load leaves the view on its map, so that
            // map, its id or path and its title are put back: it stays the one to reload.
            val previousMap = this.cachedMapState
            // Any load still running on the cached map is cancelled before the reference is
            // dropped.
            this.cachedMapState?.cancelLoad()
            this.cachedMapState = null
            // With both the id and the path empty, no map has loaded, so false is returned and
            // nothing is fetched.
            return if (loadedMapId.isEmpty()) {
                if (loadedMapFilePath.isNotEmpty()) {
                    val mapTitle = loadedMapTitle
                    val mapFilePath = loadedMapFilePath
                    loadedMapTitle = ""
                    loadedMapFilePath = ""
                    loadOfflineMap(mapFilePath, mapTitle).also { isLoaded ->
                        if (!isLoaded) {
                            cachedMapState = previousMap
                            loadedMapTitle = mapTitle
                            loadedMapFilePath = mapFilePath
                        }
                    }
                } else {
                    false
                }
            } else {
                val mapTitle = loadedMapTitle
                val previousMapId = loadedMapId
                // missionMapId, when set, takes precedence over the id last loaded. For example,
                // with loadedMapId "a" and missionMapId "b", map "b" is fetched, and a failure
                // puts "a" back as the loaded id.
                val mapId = missionMapId ?: loadedMapId
                loadedMapTitle = ""
                loadedMapId = ""
                loadPortalMap(mapId, mapTitle).also { isLoaded ->
                    if (!isLoaded) {
                        cachedMapState = previousMap
                        loadedMapTitle = mapTitle
                        loadedMapId = previousMapId
                    }
                }
            }
        }
    }

    /**
     * Wraps the bottom sheet's behavior. It records each resting state in currentBottomSheetState
     * and forwards it to registered listeners.
     */
    class SharedPanel(bottomSheetLayout: ConstraintLayout) {

        /**
         * The layout must have a BottomSheetBehavior, which BottomSheetBehavior.from requires.
         */
        private val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout)
        /**
         * Mirrors the last resting state the callback saw, or the value last given to the setter.
         * isPanelShown, showPanelIfHidden and the toggle read the panel state from here rather
         * than from the behavior.
         */
        internal var currentBottomSheetState = BottomSheetState()
        private val panelClosedListeners = mutableListOf<() -> Unit>()
        private val panelStateListeners = mutableListOf<(Int) -> Unit>()
        /**
         * When set, the next collapse does not fire panelClosedListeners; the setter sets it and
         * notifyPanelStateListeners clears it.
         */
        private var bypassCloseListeners = false
        /**
         * Never reassigned in this class, so only a collapse with peek height 0 counts as the
         * panel being closed.
         */
        private var defaultPeekHeight = 0

        init {
            bottomSheetBehavior.apply {
                // With peek height 0, a collapsed panel is fully out of view. Half-expanded sits
                // at 0.4 of the parent's height, which the drag thresholds of 0.39 and 0.41
                // bracket.
                peekHeight = 0
                halfExpandedRatio = 0.4f
                state = BottomSheetBehavior.STATE_COLLAPSED
                addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

                    // Holds the last slide offset seen while the user was dragging, and whether a
                    // drag happened since the panel last came to rest.
                    private var draggedPos: Float? = null
                    private var wasDragged = false

                    // Reads the behavior's current state and, for the three resting states,
                    // records it with the peek height and notifies listeners. Reaching rest also
                    // clears the drag flag.
                    override fun onStateChanged(bottomSheet: View, newState: Int) {

                        when (bottomSheetBehavior.state) {
                            BottomSheetBehavior.STATE_EXPANDED -> {
                                wasDragged = false
                                currentBottomSheetState = currentBottomSheetState.copy(
                                    panelState = bottomSheetBehavior.state,
                                    peekHeight = bottomSheetBehavior.peekHeight
                                )
                                notifyPanelStateListeners()
                            }
                            BottomSheetBehavior.STATE_HALF_EXPANDED -> {
                                wasDragged = false
                                currentBottomSheetState = currentBottomSheetState.copy(
                                    panelState = bottomSheetBehavior.state,
                                    peekHeight = bottomSheetBehavior.peekHeight
                                )
                                notifyPanelStateListeners()
                            }
                            BottomSheetBehavior.STATE_COLLAPSED -> {
                                wasDragged = false
                                currentBottomSheetState = currentBottomSheetState.copy(
                                    panelState = bottomSheetBehavior.state,
                                    peekHeight = bottomSheetBehavior.peekHeight
                                )
                                notifyPanelStateListeners()
                            }
                        }
                    }

                    // On release after a drag, the target is chosen from the last dragged offset,
                    // where 0 is collapsed and 1 is expanded. From expanded, below 0.39 collapses
                    // and below 0.99 goes to half-expanded. From half-expanded, above 0.41 expands
                    // and below 0.39 collapses. For example, a half-expanded panel dragged to 0.6
                    // expands. A drag that starts from collapsed, or lands between 0.39 and 0.41,
                    // keeps the behavior's own target.
                    override fun onSlide(bottomSheet: View, slideOffset: Float) {
                        if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_DRAGGING) {
                            wasDragged = true
                            draggedPos = slideOffset
                        }

                        if (wasDragged && bottomSheetBehavior.state == BottomSheetBehavior.STATE_SETTLING) {
                            draggedPos?.let { currentDraggedPos ->
                                when (currentBottomSheetState.panelState) {
                                    BottomSheetBehavior.STATE_EXPANDED -> {
                                        if (currentDraggedPos.toDouble() < 0.39) {
                                            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                                        } else if (currentDraggedPos.toDouble() < 0.99) {
                                            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
                                        }
                                    }
                                    BottomSheetBehavior.STATE_HALF_EXPANDED -> {
                                        if (currentDraggedPos.toDouble() > 0.41) {
                                            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                                        } else if (currentDraggedPos.toDouble() < 0.39) {
                                            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                                        }
                                    }
                                }
                            }
                        }
                    }
                })
            }
        }

        /**
         * The panel is not persisted, yet SharedMapViews still nests this empty Bundle and passes
         * it back.
         */
        fun saveState(): Bundle {
            // Nothing to save.
            return Bundle()
        }

        /**
         * Goes through the setter, so a panel that is not already collapsed collapses without
         * firing panelClosedListeners.
         */
        fun resetDefaultState() {
            this.bottomSheetState = BottomSheetState()
        }

        /**
         * Only a collapsed panel is raised, and it goes to half-expanded; half-expanded or
         * expanded panels stay as they are.
         */
        fun showPanelIfHidden() {
            if (currentBottomSheetState.panelState == BottomSheetBehavior.STATE_COLLAPSED) {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
            }
        }

        /**
         * The setter applies only the fields that differ from the behavior or the recorded state.
         * needToReset is computed before the new peek height is set. For example, going from
         * collapsed with peek 0 to collapsed with peek 120 sets the peek and then sets collapsed
         * again. The recorded state becomes the given value at the end.
         */
        var bottomSheetState: BottomSheetState
            get() = currentBottomSheetState
            set(value) {
                val needToReset = bottomSheetBehavior.peekHeight != value.peekHeight &&
                        currentBottomSheetState.panelState == BottomSheetBehavior.STATE_COLLAPSED &&
                        value.panelState == BottomSheetBehavior.STATE_COLLAPSED
                // apply new peek height
                if (bottomSheetBehavior.peekHeight != value.peekHeight) {
                    bottomSheetBehavior.peekHeight = value.peekHeight
                }
                // apply new hide-able state
                if (bottomSheetBehavior.isHideable != value.isHideable) {
                    bottomSheetBehavior.isHideable = value.isHideable
                }
                // apply new draggable state
                if (bottomSheetBehavior.isDraggable != value.isDraggable) {
                    bottomSheetBehavior.isDraggable = value.isDraggable
                }
                // apply panel state
                if (currentBottomSheetState.panelState != value.panelState) {
                    if (value.panelState == BottomSheetBehavior.STATE_COLLAPSED) {
                        // A collapse requested through this setter suppresses panelClosedListeners
                        // in notifyPanelStateListeners, once.
                        bypassCloseListeners = true
                    }
                    bottomSheetBehavior.state = value.panelState
                }
                // reset if needed
                if (needToReset){
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }
                // save current sate
                currentBottomSheetState = value
            }

        /**
         * Judged from the last resting state, so a panel that is dragging or settling counts by
         * where it last rested.
         */
        val isPanelShown get() = currentBottomSheetState.panelState != BottomSheetBehavior.STATE_COLLAPSED

        /**
         * Collapses an open panel and returns false, or opens a collapsed one to the given state,
         * half-expanded by default, and returns true.
         */
        fun panelToggleShownOrHidden(toggledShownPanelState: Int = BottomSheetBehavior.STATE_HALF_EXPANDED): Boolean {
            return if (currentBottomSheetState.panelState != BottomSheetBehavior.STATE_COLLAPSED) {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                false
            } else {
                bottomSheetBehavior.state = toggledShownPanelState
                true
            }
        }

        fun addPanelClosedListener(listener: () -> Unit) {
            panelClosedListeners.add(listener)
        }

        fun addPanelStateListener(listener: (Int) -> Unit) {
            panelStateListeners.add(listener)
        }

        /**
         * Closed listeners run first, and only for a collapse with the default peek height that
         * the setter did not ask for. The bypass is then cleared on any collapse, and the state
         * listeners get the new state. For example, the setter collapses, the callback reports
         * collapsed, the closed listeners are skipped, and a later drag to collapsed fires them.
         */
        internal fun notifyPanelStateListeners() {
            if (!bypassCloseListeners &&
                (currentBottomSheetState.peekHeight == defaultPeekHeight) &&
                (currentBottomSheetState.panelState == BottomSheetBehavior.STATE_COLLAPSED)) {
                panelClosedListeners.forEach { it.invoke() }
            }
            // The collapse the setter asked for has come, so later collapses notify again.
            if (currentBottomSheetState.panelState == BottomSheetBehavior.STATE_COLLAPSED) bypassCloseListeners = false
            panelStateListeners.forEach { it.invoke(currentBottomSheetState.panelState) }
        }

        fun restoreState(state: Bundle) {
            // Nothing to restore.
        }

        /**
         * The defaults match what resetDefaultState applies: collapsed, peek 0, hideable and
         * draggable.
         */
        data class BottomSheetState(
            val panelState: Int = BottomSheetBehavior.STATE_COLLAPSED,
            val peekHeight: Int = 0,
            val isHideable: Boolean = true,
            val isDraggable: Boolean = true
        )
    }

    /**
     * Tracks, for each of the location, map-tools and compass buttons, whether it is allowed to
     * show. While that flag is false, the show methods leave the button hidden.
     */
    class SharedFABs(
        private val actionButton: FloatingActionButton,
        private val locationButton: FloatingActionButton,
        private val mapToolsButton: FloatingActionButton,
        private val compassButton: FloatingActionButton
    ) {
        private var locationButtonEnabled = true
        private var mapToolsButtonEnabled = true
        private var compassButtonEnabled = true
        /**
         * These two flags are carried through saveState and restoreState.
         */
        private var geomessagePointButtonEnabled = true
        private var geomessagePolygonButtonEnabled = true
        /**
         * Saved with the other button state.
         */
        private var isDefaultListener = false
        private var isDefaultMenuExpanded = false

        /**
         * A button's visibility is saved as visible and enabled, so a disabled button comes back
         * hidden. The compass rotation is saved in degrees.
         */
        fun saveState(): Bundle {

            val stateBundle = Bundle()

            stateBundle.putBoolean("locationButtonEnabled", locationButtonEnabled)
            stateBundle.putBoolean("mapToolsEnabled", mapToolsButtonEnabled)
            stateBundle.putBoolean("compassEnabled", compassButtonEnabled)
            stateBundle.putBoolean("geomessagePointEnabled", geomessagePointButtonEnabled)
            stateBundle.putBoolean("geomessagePolygonEnabled", geomessagePolygonButtonEnabled)

            stateBundle.putBoolean("actionButtonVisible", actionButton.isVisible)
            stateBundle.putBoolean(
                "locationButtonVisible",
                locationButton.isVisible && locationButtonEnabled
            )
            stateBundle.putBoolean(
                "mapToolsVisible",
                mapToolsButton.isVisible && mapToolsButtonEnabled
            )
            stateBundle.putBoolean("compassVisible", compassButton.isVisible && compassButtonEnabled)
            stateBundle.putFloat("compassRotation", compassButton.rotation)

            stateBundle.putBoolean("isDefaultListener", isDefaultListener)
            stateBundle.putBoolean("isDefaultMenuExpanded", isDefaultMenuExpanded)

            return stateBundle
        }

        /**
         * The enabled flags are restored before any show call, so those calls honour them. A
         * missing compass flag defaults to disabled, while the other flags default to enabled.
         */
        fun restoreState(state: Bundle) {

            locationButtonEnabled = state.getBoolean("locationButtonEnabled", true)
            mapToolsButtonEnabled = state.getBoolean("mapToolsEnabled", true)
            compassButtonEnabled = state.getBoolean("compassEnabled", false)
            geomessagePointButtonEnabled = state.getBoolean("geomessagePointEnabled", true)
            geomessagePolygonButtonEnabled = state.getBoolean("geomessagePolygonEnabled", true)

            if (state.getBoolean("actionButtonVisible", true)) {
                this.actionButtonShow()
            } else {
                this.actionButtonHide()
            }

            if (state.getBoolean("locationButtonVisible", true)) {
                this.locationButtonShow()
            } else {
                this.locationButtonHide()
            }

            if (state.getBoolean("mapToolsVisible", true)) {
                this.mapToolsButtonShow()
            } else {
                this.mapToolsButtonHide()
            }

            if (state.getBoolean("compassVisible", true)) {
                this.compassButtonShow()
                // The rotation is restored only when the compass was saved as visible.
                compassButton.rotation = state.getFloat("compassRotation", 0.0f)
            } else {
                this.compassButtonHide()
            }
        }

        /**
         * Hides the action button and enables the other three, then shows them through show(). The
         * compass appears only if it is still rotated.
         */
        fun resetDefaultState() {
            this.actionButtonHide()
            this.locationButtonEnable(true)
            this.mapToolsButtonEnable(true)
            this.compassButtonEnable(true)
            this.show()
        }

        fun setActionButtonListener(listener: (View) -> Unit){
            this.actionButton.setDebounceListener { listener.invoke(it) }
        }
        /**
         * Removes the action button's click listener.
         */
        fun setDefaultActionButtonListener() {
            this.actionButton.setOnClickListener(null)
        }

        fun setLocationButtonListener(listener: (View) -> Unit){
            this.locationButton.setDebounceListener{ listener.invoke(it) }
        }

        fun setMapToolsButtonListener(listener: (View) -> Unit){
            this.mapToolsButton.setDebounceListener { listener.invoke(it) }
        }

        fun setCompassButtonListener(listener: (View) -> Unit){
            this.compassButton.setDebounceListener { listener.invoke(it) }
        }

        /**
         * this will make the FAB appear if it is hidden
         */
        fun actionButtonShow() {
            if (!actionButton.isVisible) actionButton.show()
        }

        /**
         * this will make the FAB appear if it is hidden and it is enabled
         */
        fun locationButtonShow() {
            if (locationButtonEnabled && !locationButton.isVisible) locationButton.show()
        }


        /**
         * this will make the FAB appear if it is hidden and it is enabled
         */
        fun mapToolsButtonShow() {
            if (mapToolsButtonEnabled && !mapToolsButton.isVisible) mapToolsButton.show()
        }

        /**
         * this will make the FAB appear if it is hidden and it is enabled
         */
        fun compassButtonShow() {
            if (compassButtonEnabled && !compassButton.isVisible) compassButton.show()
        }


        /**
         * this will make the FAB disappear if it is shown
         */
        fun actionButtonHide() {
            if (actionButton.isVisible) actionButton.hide()
        }

        /**
         * this will make the FAB disappear if it is shown
         */
        fun locationButtonHide() {
            if (locationButton.isVisible) locationButton.hide()
        }

        /**
         * this will make the FAB disappear if it is shown
         */
        fun mapToolsButtonHide() {
            if (mapToolsButton.isVisible) mapToolsButton.hide()
        }

        /**
         * this will make the FAB disappear if it is shown
         */
        fun compassButtonHide() {
            if (compassButton.isVisible) compassButton.hide()
        }

        /**
         * Disabling hides the button at once. Enabling does not show it; a later show call does.
         */
        fun locationButtonEnable(isEnabled: Boolean) {
            this.locationButtonEnabled = isEnabled
            if (!isEnabled) {
                this.locationButtonHide()
            }
        }

        fun mapToolsButtonEnable(isEnabled: Boolean) {
            this.mapToolsButtonEnabled = isEnabled
            if (!isEnabled) {
                this.mapToolsButtonHide()
            }
        }

        fun compassButtonEnable(isEnabled: Boolean) {
            this.compassButtonEnabled = isEnabled
            if (!isEnabled) {
                this.compassButtonHide()
            }
        }

        fun setLocationButtonImageResource(imageResId: Int) {
            this.locationButton.setImageResource(imageResId)
        }

        /**
         * The rotation is in degrees, and show() reads it to decide whether the compass belongs on
         * screen.
         */
        fun compassButtonRotation(rotation: Float) {
            this.compassButton.rotation = rotation
        }

        /**
         * The compass joins the others only when its rotation is not 0, which the rotation
         * listener keeps at 0 whenever the map is within 5 degrees of north. For example, a map
         * rotated 20 degrees leaves the compass at -20, so it shows.
         */
        fun show() {
            this.locationButtonShow()
            this.mapToolsButtonShow()
            if (this.compassButton.rotation != 0.0f){
                this.compassButtonShow()
            }
        }

        /**
         * Hides these three whether or not they are enabled; the action button is left as it is.
         */
        fun hide() {
            this.locationButtonHide()
            this.mapToolsButtonHide()
            this.compassButtonHide()
        }

    }

}
