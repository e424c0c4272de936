/*
 * Hosts the mission map screen and renders its MVI view state onto a map, a set of floating
 * buttons, a sliding bottom sheet and a bottom navigation bar, which onViewCreated packs into
 * shared map views. The first render with no map set starts one online or offline map load, then
 * picks the first viewpoint in getInitialMapZoom. Map item taps, map tool picks and bottom
 * navigation items go out to other screens through MainCoordinator. Smart button, Bluetooth,
 * goTenna battery and map refresh messages share one top snackbar slot, where each new message
 * replaces the last. Companion state outlives the fragment: onStop saves the viewpoint for the
 * next first zoom and allows missed refresh events to be recorded.
 */
package com.esri.responder.tennineone.screen.missionMap

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentContainerView
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.mapping.Bookmark
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.mapping.view.LocationDisplay
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViews
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViewsCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.database.entity.common.enums.MapToolType
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.system.SystemUtils
import com.esri.responder.tennineone.common.util.PermissionUtils
import com.esri.responder.tennineone.common.util.computeExtent
import com.esri.responder.tennineone.common.util.getOptionalScreenArgs
import com.esri.responder.tennineone.common.util.getOptionalScreenArgsSerializable
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import com.esri.responder.tennineone.common.util.getRequiredScreenArgsBundle
import com.esri.responder.tennineone.common.util.selectedItem
import com.esri.responder.tennineone.common.util.isInsideMapExtent
import com.esri.responder.tennineone.common.util.putScreenArgs
import com.esri.responder.tennineone.common.util.putScreenArgsSet
import com.esri.responder.tennineone.common.util.removeScreenArgs
import com.esri.responder.tennineone.common.util.setupBadge
import com.esri.responder.tennineone.common.util.toast
import com.esri.responder.tennineone.feature.bluetooth.BluetoothMediator
import com.esri.responder.tennineone.screen.missionMap.MissionMapContainerModel.ViewState.MapLoadType
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.basemapSelect.BasemapSelectView
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.bookmarks.BookmarkSelectDialog
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.mapElementDetails.MapElement
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import io.flic.flic2libandroid.Flic2Manager
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * The type arguments tie this coordinator to the mission map view state and actions;
 * createMviComponent supplies the matching model and intent.
 */
class MissionMapContainerView : SharedMapViewsCoordinator<MissionMapContainerModel.ViewState,
        MissionMapContainerIntent.Action>() {

    /**
     * Set in onViewCreated; the detail and tool navigation methods read it, so they can only run
     * after the view exists.
     */
    private lateinit var missionId: String
    /**
     * Non-null means the map is an offline area. Each isInsideMapExtent check in this class runs
     * only when it is set, so online maps accept any target extent.
     */
    private var offlineMapAreaId: String? = null
    /**
     * One-shot target for the first zoom; getInitialMapZoom clears it whichever branch it takes.
     */
    private var initialMemberUserName: String? = null
    /**
     * The single top snackbar slot. Both showSnackbar overloads dismiss whatever it holds before
     * storing the new one.
     */
    private var snackbar: Snackbar? = null
    /**
     * Remembers which snackbar was the low battery warning; render compares it by identity with
     * the slot so a recovered battery level only dismisses that warning.
     */
    private var batterySnackbar: Snackbar? = null
    /**
     * Lazy so the same receiver object is registered and later unregistered. A missing state extra
     * falls back to ERROR, which never equals STATE_OFF.
     */
    private val bluetoothReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) ==
                        BluetoothAdapter.STATE_OFF) {
                    showBluetoothDisabled()
                }
            }
        }
    }
    /**
     * render calls registerBluetoothChangeEvent on every render while the sensor is enabled, so
     * this flag keeps the receiver from being registered more than once.
     */
    private var isBluetoothReceiverRegistered = false
    /**
     * True only when the screen arguments ask for geomessage creation; it disables map tools and
     * hides the bottom navigation.
     */
    private var isSketchMode = false
    /**
     * Kept so render can tell whether a map load is still running.
     */
    private var mapLoadJob: Job? = null

    /**
     * Needs the view to exist, since the id is read from the inflated sliding fragment container.
     */
    override val containerId: Int
        get() = requireView().findViewById<FragmentContainerView>(R.id.mission_map_sliding_fragment).id

    /**
     * Model and intent are both resolved from Koin under the mission map screen name; the first
     * lookup is given the mission id, the optional offline map area id and the optional team id as
     * parameters.
     */
    override fun createMviComponent(): MviFragment.MviComponent<MissionMapContainerModel.ViewState,
            MissionMapContainerIntent.Action> {
        return MviFragment.MviComponent<MissionMapContainerModel.ViewState, MissionMapContainerIntent.Action>(
                getKoin().get(named(Screen.MISSION_MAP.name)) { parametersOf(
                        arguments?.getRequiredScreenArgs(Screen.Args.MISSION_ID),
                        arguments?.getOptionalScreenArgs(Screen.Args.OFFLINE_MAP_AREA_ID),
                        arguments?.getOptionalScreenArgs(Screen.Args.TEAM_ID)) },
                getKoin().get(named(Screen.MISSION_MAP.name))
        )
    }

    /**
     * render replaces this with a toolbar showing the mission title while no bottom navigation
     * item is selected.
     */
    override var toolbarState: NavigationHostActivity.ToolbarState = NavigationHostActivity.ToolbarState()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        allowMissedRefreshMapEvent = false
        return inflater.inflate(R.layout.mission_map_container_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        allowMissedRefreshMapEvent = false
        missionId = arguments.getRequiredScreenArgs(Screen.Args.MISSION_ID)
        offlineMapAreaId = arguments?.getOptionalScreenArgs(Screen.Args.OFFLINE_MAP_AREA_ID)
        initialMemberUserName = arguments?.getOptionalScreenArgs(Screen.Args.MEMBER_USERNAME)
        // The SCREEN argument is removed by checkShowScreen once handled, so a view created again
        // after that is not in sketch mode.
        val screen = arguments?.getOptionalScreenArgsSerializable(Screen.Args.SCREEN) as? Screen
        isSketchMode = screen == Screen.CREATE_GEOMESSAGE
        // The presence of an offline map area id alone selects offline loading for the shared map.
        val offlineMode = offlineMapAreaId != null
        val mapView: MapView = view.findViewById(R.id.mission_map_mapView)
        val progressBarLayout = view.findViewById<View>(R.id.mission_map_loading_frameLayout)
        // Its callbacks send taps on map graphics to the detail navigation methods below; it finds
        // the map view through requireView, which works here because onCreateView has returned the
        // view.
        val mapItemsView = createMapItemsView(arguments?.getRequiredScreenArgs(Screen.Args
                .MISSION_ID)!!)
        val sharedMap = SharedMapViews.SharedMap(
                isOfflineMapArea = offlineMode,
                mapView = mapView,
                mapLoadingView = progressBarLayout,
                mapItemsView = mapItemsView
        )
        val sharedFABs = SharedMapViews.SharedFABs(
                actionButton = view.findViewById<FloatingActionButton>(R.id.mission_map_actionButton_floatingButton),
                locationButton = view.findViewById<FloatingActionButton>(R.id.mission_map_location_floatingButton),
                mapToolsButton = view.findViewById<FloatingActionButton>(R.id.mission_map_mapTools_floatingButton),
                compassButton = view.findViewById<FloatingActionButton>(R.id.mission_map_compass_floatingButton)
        )
        val sharedPanel = SharedMapViews.SharedPanel(
            bottomSheetLayout = view.findViewById(R.id.mission_map_sliding_bottomSheet)
        )
        val bottomNavigation = view.findViewById<BottomNavigationView>(R.id
                .mission_map_bottomNavigationView)
        // Must come before the lines below and before any render, as they all go through
        // sharedMapViews.
        initSharedMapViews(SharedMapViews(
                sharedMap = sharedMap,
                sharedFABs = sharedFABs,
                sharedPanel = sharedPanel,
                bottomNavigationView = bottomNavigation)
        )
        setupViewStacks()
        // In sketch mode the map tools button is disabled, though its listener is still set.
        sharedMapViews.sharedFABs.mapToolsButtonEnable(!isSketchMode)
        sharedMapViews.sharedFABs.setMapToolsButtonListener { showMapTools() }
        // Closing the panel restores this screen's toolbar and leaves no bottom navigation item
        // selected.
        sharedMapViews.sharedPanel.addPanelClosedListener {
            updateToolbarState(toolbarState)
            showBottomNavigationItem(SharedMapViewsCoordinator.BottomNavItem.NONE)
        }
    }

    override fun onStart() {
        super.onStart()
        MainCoordinator.setIsOnMissionMap(true)
        allowMissedRefreshMapEvent = false
    }

    /**
     * Saves the current bounding geometry viewpoint so the next first zoom can return to it, and
     * opens the window in which missed refresh events are recorded. The receiver and the snackbar
     * are released because the screen is no longer visible.
     */
    override fun onStop() {
        MainCoordinator.setIsOnMissionMap(false)
        allowMissedRefreshMapEvent = true
        missedRefreshMapEvent = false
        previousMapViewPoint = sharedMapViews.sharedMap.mapView.getCurrentViewpoint(Viewpoint
                .Type.BOUNDING_GEOMETRY)
        unregisterBluetoothChangeEvent()
        snackbar?.dismiss()
        snackbar = null
        super.onStop()
    }

    /**
     * Binds each of the three bottom navigation items to its list screen, each given the mission
     * id as its argument.
     */
    private fun setupViewStacks() {
        val missionId = arguments?.getRequiredScreenArgs(Screen.Args.MISSION_ID)
        setBottomNavigationItem(
                item = SharedMapViewsCoordinator.BottomNavItem.MESSAGES,
                screen = Screen.MISSION_MESSAGES,
                screenArgs = Bundle().putScreenArgs(Screen.Args.MISSION_ID, missionId),
                menuResId = R.id.mission_map_my_messages
        )
        setBottomNavigationItem(
                item = SharedMapViewsCoordinator.BottomNavItem.TASKS,
                screen = Screen.TASK_LIST,
                screenArgs = Bundle().putScreenArgs(Screen.Args.MISSION_ID, missionId),
                menuResId = R.id.mission_map_my_tasks
        )
        setBottomNavigationItem(
                item = SharedMapViewsCoordinator.BottomNavItem.REPORT_FORMS,
                screen = Screen.REPORT_FORM_LIST,
                screenArgs = Bundle().putScreenArgs(Screen.Args.MISSION_ID, missionId),
                menuResId = R.id.mission_map_submit_report
        )
    }

    private fun createMapItemsView(missionId: String): MapItemsView {
        return MapItemsView(
                missionId = missionId,
                showMemberDetails = { showMemberDetails(it) },
                showGeomessageDetails = { showGeomessageDetails(it) },
                showTaskDetails = { showTaskDetails(it) },
                showReportDetails = { showReportDetails(it) },
                showMapElementDetails = { showMapElementDetails(it) },
                showMultiItemDetails = { showMultiItemDetails(it) },
                resetCurrentBottomNavigationItem = { resetAndShowCurrentBottomNavigationItem() },
                mapView = requireView().findViewById(R.id.mission_map_mapView)
        )
    }

    /**
     * Only the first grant result is checked and the request code is not. A grant starts the
     * location display; anything else, including an empty result from a cancelled request, asks
     * for location permissions again.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        if ((grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            sharedMapViews.sharedMap.mapView.locationDisplay.startAsync()
        } else {
            PermissionUtils.requestLocationPermissions(requireActivity())
        }
    }

    /**
     * The Bluetooth enable request comes from enableBluetooth. Refusing it shows the Bluetooth
     * disabled snackbar again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            BLUETOOTH_REQUEST_CODE -> {
                if (resultCode == Activity.RESULT_CANCELED) {
                    showBluetoothDisabled()
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Each view state drives map loading, the refresh prompt, toolbar, badges, smart button and
     * battery snackbars, and Bluetooth monitoring; in sketch mode only map loading, the refresh
     * prompt and hiding the bottom navigation apply.
     */
    override fun render(viewState: MissionMapContainerModel.ViewState) {
        // Offline maps have no portal id, so the shared map gets null for them.
        sharedMapViews.sharedMap.missionMapId = (viewState.loadMap as? MapLoadType.OnlineMap)?.id
        // A view state that arrives before a map is set starts a load; once a map is set, only a
        // reload request acts on it.
        if (sharedMapViews.sharedMap.mapView.map == null) {
            // One load at a time: renders that come while the map loads start no other.
            if (mapLoadJob?.isActive != true) mapLoadJob = parentJob.scope(CoroutineDispatchers.UI).launch {
                // The branches cover both map load types; each returns whether the map loaded.
                val mapIsLoaded = when (val loadMap = viewState.loadMap) {
                    is MapLoadType.OnlineMap -> {
                        sharedMapViews.sharedMap.loadPortalMap(loadMap.id,
                                loadMap.title)
                    }
                    is MapLoadType.OfflineMap -> {
                        sharedMapViews.sharedMap.loadOfflineMap(loadMap.filePath,
                                loadMap.title)
                    }
                }
                if (mapIsLoaded) {
                    // The envelope from checkShowScreen, if any, becomes a candidate first
                    // viewpoint after member and team targets.
                    getInitialMapZoom(viewState.loadMap, checkShowScreen())
                } else {
                    // If the fragment is detached, context is null and no toast is shown.
                    context?.getString(R.string.mission_map_load_error_message)?.toast()
                }
            }
        } else if (viewState.reloadMap.valueOrNull != null) {
            parentJob.scope(CoroutineDispatchers.UI).launch { sharedMapViews.sharedMap.reloadMap() }
        }

        // The refresh prompt is shown only when this value yields something to getValue.
        viewState.showRefreshMap.getValue({ showRefreshMap() })

        if (!isSketchMode) {
            val bottomNavigation = requireView().findViewById<BottomNavigationView>(R.id
                    .mission_map_bottomNavigationView)
            // The toolbar is rebuilt only while no bottom navigation item is selected, so a
            // screen opened from a navigation item keeps its own toolbar.
            if (bottomNavigation.selectedItem() == null) {
                toolbarState = NavigationHostActivity.ToolbarState(
                        false,
                        viewState.missionTitle,
                        null,
                        true,
                        false,
                        true
                )
            }
            // Badge counts come straight from the view state on every render.
            setupBadge(bottomNavigation, R.id.mission_map_my_messages, viewState.unreadMessages)
            setupBadge(bottomNavigation, R.id.mission_map_my_tasks, viewState.unreadTasks)

            // Disconnected warns only while Bluetooth is on, since with Bluetooth off the disabled
            // message applies instead. Connected clears the snackbar slot whatever it holds.
            // Failed warns regardless of the adapter state.
            viewState.smartButtonConnectionState.getValue({ connectionState ->
                if (connectionState is BluetoothMediator.ConnectionState.Disconnected) {
                    val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
                        showSnackbar(
                            R.string.v2_sensor_button_disconnected_snackbar_message,
                            R.string.settings,
                            View.OnClickListener {
                                it.context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                            }
                        )
                    }
                } else if (connectionState is BluetoothMediator.ConnectionState.Connected) {
                    snackbar?.dismiss()
                    snackbar = null
                } else if (connectionState is BluetoothMediator.ConnectionState.Failed) {
                    showSnackbar(
                        R.string.v2_sensor_button_error_snackbar_message,
                        R.string.settings,
                        View.OnClickListener {
                            it.context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                        }
                    )
                }
            })

            // The receiver reports only later changes, so the current adapter state is checked
            // here as well.
            if (viewState.isSensorEnabled) {
                registerBluetoothChangeEvent()
                val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled) {
                    showBluetoothDisabled()
                }
            }

            // There is one snackbar slot. A level of 20 or less warns. Any higher level dismisses
            // the low battery snackbar if it is still shown, and leaves any other snackbar.
            viewState.goTennaBatteryLevel?.let {
                // Example: level 15 or 20 shows the warning with that number; level 21 dismisses
                // the warning if it still holds the slot, and otherwise leaves the slot alone.
                if (it <= 20) {
                    val message = getString(R.string.gotenna_battery_low_message, it)
                    val action = getString(R.string.ok_string)
                    // the snackbar closes itself when its action is tapped
                    showSnackbar(message, action, View.OnClickListener { })
                    // Records the new snackbar so a later recovery can be matched to it.
                    batterySnackbar = snackbar
                } else if (snackbar != null && snackbar === batterySnackbar) {
                    snackbar?.dismiss()
                    snackbar = null
                }
            }
        } else {
            val bottomNavigation = requireView().findViewById<BottomNavigationView>(R.id
                    .mission_map_bottomNavigationView)
            // The whole bottom navigation is hidden while sketching.
            bottomNavigation.visibility = View.GONE
        }
    }

    /**
     * Shown only when Flic2Manager knows at least one button; its action asks the system to turn
     * Bluetooth on.
     */
    fun showBluetoothDisabled() {
        val flicButton = Flic2Manager.getInstance().buttons
        if (flicButton.isNotEmpty()) {
            showSnackbar(
                R.string.bluetooth_disabled_snackbar_message,
                R.string.ok_string,
                View.OnClickListener { enableBluetooth() }
            )
        }
    }

    /**
     * Without a Bluetooth adapter nothing happens; the answer to the request returns in
     * onActivityResult under BLUETOOTH_REQUEST_CODE.
     */
    private fun enableBluetooth() {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter != null) {
            startActivityForResult(
                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                BLUETOOTH_REQUEST_CODE
            )
        }
    }

    private fun registerBluetoothChangeEvent() {
        if (!isBluetoothReceiverRegistered) {
            requireContext().registerReceiver(
                bluetoothReceiver,
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            )
            isBluetoothReceiverRegistered = true
        }
    }

    /**
     * Unregistering a receiver that is not registered throws, so the call is wrapped and the flag
     * is cleared only when it succeeds.
     */
    private fun unregisterBluetoothChangeEvent() {
        val result = runCatching { requireContext().unregisterReceiver(bluetoothReceiver) }
        if (result.isSuccess) {
            isBluetoothReceiverRegistered = false
        }
    }

    /**
     * Resource id form. The snackbar is indefinite and pinned to the top of the snackbar
     * coordinator layout, so it stays until dismissed, replaced or its action is tapped.
     */
    internal fun showSnackbar(textId: Int, actionTextId: Int, action: View.OnClickListener) {
        snackbar?.dismiss()
        snackbar = Snackbar.make(
            requireView().findViewById<CoordinatorLayout>(R.id.mission_map_top_snackbar),
            textId,
            Snackbar.LENGTH_INDEFINITE
        ).apply {
            (view.layoutParams as CoordinatorLayout.LayoutParams).gravity = Gravity.TOP
            setActionTextColor(ContextCompat.getColor(requireContext(),
                R.color.active_link_color))
            setAction(actionTextId, action)
            show()
        }
    }

    /**
     * String form for text built at run time, such as the battery message with its level filled
     * in; otherwise it behaves like the resource id form.
     */
    private fun showSnackbar(text: String, actionText: String, action: View.OnClickListener) {
        snackbar?.dismiss()
        snackbar = Snackbar.make(
            requireView().findViewById<CoordinatorLayout>(R.id.mission_map_top_snackbar),
            text,
            Snackbar.LENGTH_INDEFINITE
        ).apply {
            (view.layoutParams as CoordinatorLayout.LayoutParams).gravity = Gravity.TOP
            setActionTextColor(ContextCompat.getColor(requireContext(),
                    R.color.active_link_color))
            setAction(actionText, action)
            show()
        }
    }

    /**
     * The refresh action is handled by RefreshMapClickListener, which is given this fragment.
     */
    private fun showRefreshMap() {
        showSnackbar(
            textId = R.string.map_updated_message,
            actionTextId = R.string.refresh,
            action = RefreshMapClickListener(this)
        )
    }

    /**
     * Opens a screen requested through the arguments once the map is loaded. Only SKETCH_DETAILS
     * returns an envelope, that of the requested geomessage, for the first zoom; every other case
     * returns null.
     */
    private fun checkShowScreen(): Envelope? {
        val screen = arguments?.getOptionalScreenArgsSerializable(Screen.Args.SCREEN) as? Screen
        if (screen != null) {
            // the requested screen is only opened once
            arguments?.removeScreenArgs(Screen.Args.SCREEN)
            when (screen) {
                Screen.CREATE_GEOMESSAGE -> {
                    if (sharedMapViews.sharedMap.mapView.map != null) {
                        // Opened from a coroutine, so the geomessage creation screen is not shown
                        // within this call.
                        parentJob.scope(CoroutineDispatchers.UI).launch {
                            showCreateGeomessageAfterDelay()
                        }
                    } else {
                        getString(R.string.unavailable).toast()
                    }
                }
                Screen.SKETCH_DETAILS -> {
                    if (sharedMapViews.sharedMap.mapView.map != null) {
                        // The geomessage id comes from the nested screen arguments bundle, which
                        // is passed on whole to the details screen.
                        val geomessageId = arguments.getRequiredScreenArgsBundle(Screen.Args.SCREEN_ARGS)
                                .getRequiredScreenArgs(Screen.Args.GEOMESSAGE_ID)
                        parentJob.scope(CoroutineDispatchers.UI).launch {
                            MainCoordinator.showDestination(Screen.SKETCH_DETAILS,
                                    arguments.getRequiredScreenArgsBundle(Screen.Args.SCREEN_ARGS))
                        }
                        // Selection and the returned envelope happen at once, while the details
                        // screen opens from the launched coroutine.
                        sharedMapViews.sharedMap.mapItemsView.selectItem(
                            MapItemsView.GraphicsType.GEOMESSAGE, geomessageId, true)
                        return sharedMapViews.sharedMap.mapItemsView.getItemEnvelop(
                            MapItemsView.GraphicsType.GEOMESSAGE, geomessageId)
                    } else {
                        getString(R.string.unavailable).toast()
                    }
                }
                else -> {
                }
            }
        }
        return null
    }

    /**
     * Each row runs its action only once a map is set and shows its own message otherwise; each
     * action dismisses the sheet before acting.
     */
    private fun showMapTools() {
        BottomSheetDialog(requireContext()).apply {
            val contentView = requireActivity().layoutInflater.inflate(
                R.layout.mission_map_tool_picker_layout, null)
            setSafeMapToolOnClickListener(
                view = contentView.findViewById<LinearLayout>(R.id.map_tool_picker_member_extent_layout),
                message = getString(R.string.eaf_element_not_in_map_extent_error_message),
                onClick = {
                    dismiss()
                    onMapToolSelected(MapToolType.MEMBER_EXTENT)
                }
            )
            setSafeMapToolOnClickListener(
                view = contentView.findViewById<LinearLayout>(R.id.map_tool_picker_task_extent_layout),
                message = getString(R.string.eaf_element_not_in_map_extent_error_message),
                onClick = {
                    dismiss()
                    onMapToolSelected(MapToolType.TASK_EXTENT)
                }
            )
            setSafeMapToolOnClickListener(
                view = contentView.findViewById<LinearLayout>(R.id.map_tool_picker_basemap_layout),
                message = getString(R.string.unavailable),
                onClick = {
                    dismiss()
                    onMapToolSelected(MapToolType.BASEMAP)
                }
            )
            setSafeMapToolOnClickListener(
                    view = contentView.findViewById<LinearLayout>(R.id.map_tool_picker_layers_layout),
                    message = getString(R.string.unavailable),
                    onClick = {
                        dismiss()
                        onMapToolSelected(MapToolType.LAYERS)
                    }
            )
            setSafeMapToolOnClickListener(
                view = contentView.findViewById<LinearLayout>(R.id.map_tool_picker_measure_layout),
                message = getString(R.string.eaf_element_not_in_map_extent_error_message),
                onClick = {
                    dismiss()
                    onMapToolSelected(MapToolType.MEASURE)
                }
            )
            setSafeMapToolOnClickListener(
                view = contentView.findViewById<LinearLayout>(R.id.map_tool_picker_bookmarks_layout),
                message = getString(R.string.eaf_element_not_in_map_extent_error_message),
                onClick = {
                    dismiss()
                    onMapToolSelected(MapToolType.BOOKMARKS)
                }
            )
            setContentView(contentView)
            show()
        }
    }

    /**
     * Each detail method passes the ids the target screen needs, mostly with the mission id set in
     * onViewCreated.
     */
    private fun showMemberDetails(memberUserName: String) {
        MainCoordinator.showDestination(Screen.MEMBER_DETAILS, Bundle()
                .putScreenArgs(Screen.Args.MISSION_ID, missionId)
                .putScreenArgs(Screen.Args.MEMBER_USERNAME, memberUserName))
    }

    private fun showGeomessageDetails(geomessageId: String) {
        MainCoordinator.showDestination(
                destination = Screen.SKETCH_DETAILS,
                args = Bundle().putScreenArgs(Screen.Args.GEOMESSAGE_ID, geomessageId))
    }

    private fun showTaskDetails(taskId: String) {
        MainCoordinator.showDestination(
            destination = Screen.TASK_DETAILS, args = Bundle()
                .putScreenArgs(Screen.Args.MISSION_ID, missionId)
                .putScreenArgs(Screen.Args.TASK_ID, taskId)
        )
    }

    private fun showReportDetails(reportId: String) {
        MainCoordinator.showDestination(
                destination = Screen.REPORT_DETAILS, args = Bundle()
                .putScreenArgs(Screen.Args.REPORT_ID, reportId)
                .putScreenArgs(Screen.Args.MISSION_ID, missionId)
        )
    }

    /**
     * The map element is sent as a Gson JSON string, since the arguments bundle carries it as
     * text.
     */
    private fun showMapElementDetails(identifyMapSelectResult: MapElement) {
        MainCoordinator.showDestination(
            destination = Screen.MAP_ELEMENT_DETAILS,
            args = Bundle()
                .putScreenArgs(Screen.Args.IDENTIFY_RESULT, SystemUtils.gson.toJson(identifyMapSelectResult))
        )
    }

    /**
     * The envelope parameter is not used in the body; callers through MapItemsView pass only the
     * selection.
     */
    private fun showMultiItemDetails(
        selectMapItemsInfo: MapItemsView.SelectMapItemsInfo,
        envelop: Envelope? = null
    ) {
        // Each selected id set goes in as its own set argument, and the selected map elements as
        // one JSON string.
        MainCoordinator.showDestination(
            destination = Screen.MULTI_ITEM_DETAILS, args = Bundle().apply {
                putScreenArgs(Screen.Args.MISSION_ID, missionId)
                putScreenArgsSet(Screen.Args.MEMBER_USERNAMES,
                        selectMapItemsInfo.selectedMemberUsernames)
                putScreenArgsSet(Screen.Args.GEOMESSAGE_IDS,
                        selectMapItemsInfo.selectedGeomessageIds)
                putScreenArgsSet(Screen.Args.TASK_IDS, selectMapItemsInfo.selectedTaskIds)
                putScreenArgsSet(Screen.Args.REPORT_IDS, selectMapItemsInfo.selectedReportIds)
                putScreenArgs(Screen.Args.IDENTIFY_RESULTS,
                        SystemUtils.gson.toJson(selectMapItemsInfo.selectedMapElements))
            }
        )
    }

    /**
     * Called from the map tools sheet, which only runs these actions once a map is set.
     */
    fun onMapToolSelected(tool: MapToolType) {
        when (tool) {
            MapToolType.MEMBER_EXTENT -> {
                val memberEnvelop = sharedMapViews.sharedMap.mapItemsView
                        .getAllItemsEnvelop(MapItemsView.GraphicsType.MEMBER_LOCATION)
                // Without member location graphics, the extent is built from the device location
                // alone.
                // Before the first location fix there is no device location to add.
                val ownExtent = sharedMapViews.sharedMap.mapView.locationDisplay.location?.position?.extent
                // Both the device point and the member envelope are optional; when neither exists
                // the array is empty and the tool returns without moving or warning. Example: a
                // location fix and no member graphics gives the padded extent of the device point
                // alone.
                val envelop = computeExtent(0.1, *listOfNotNull(ownExtent, memberEnvelop?.extent).toTypedArray()
                        .ifEmpty { return })
                // For an offline area an extent outside the area warns and leaves the map where it
                // is.
                if (offlineMapAreaId != null && !isInsideMapExtent(envelop, sharedMapViews.sharedMap.getArcGISMap())) {
                    return getString(R.string.eaf_element_not_in_map_extent_error_message)
                            .toast()
                }
                requireView().findViewById<MapView?>(R.id.mission_map_mapView)
                        ?.setViewpointAsync(Viewpoint(envelop), 1.0f)
            }
            MapToolType.TASK_EXTENT -> {
                // Three outcomes: an offline area with tasks outside it warns; no tasks, or no map
                // view to move, shows the empty task message; otherwise the map moves to the
                // tasks.
                val tasksEnvelop = sharedMapViews.sharedMap.mapItemsView
                        .getAllItemsEnvelop(MapItemsView.GraphicsType.TASK)
                if (tasksEnvelop != null && offlineMapAreaId != null &&
                    !isInsideMapExtent(tasksEnvelop, sharedMapViews.sharedMap.getArcGISMap())
                ) {
                    getString(R.string.eaf_element_not_in_map_extent_error_message).toast()
                } else if (tasksEnvelop == null ||
                    requireView().findViewById<MapView?>(R.id.mission_map_mapView)
                            ?.setViewpointAsync(Viewpoint(tasksEnvelop), 1.0f) == null
                ) {
                    // no tasks, or no map view to move
                    Toast.makeText(context, getString(R.string.task_list_empty_message),
                            Toast.LENGTH_SHORT).show()
                }
            }
            // The basemap picker gets the shared map views so it can change the map they hold.
            MapToolType.BASEMAP -> BasemapSelectView().apply { setSharedMapViews(sharedMapViews) }
                .show(childFragmentManager, null)
            MapToolType.LAYERS -> MainCoordinator.showDestination(
                    destination = Screen.LAYERS_TOOL,
                    args = Bundle().putScreenArgs(Screen.Args.MISSION_ID, missionId)
            )
            MapToolType.MEASURE -> MainCoordinator.showDestination(
                    destination = Screen.MEASURE,
                    args = Bundle().putScreenArgs(Screen.Args.MISSION_ID, missionId)
            )
            // The list is the map's bookmarks with a default entry at index 0 built from the map's
            // initial viewpoint. A selected bookmark's geometry is projected into the map's
            // spatial reference only for the offline extent check; the move itself uses the
            // bookmark's viewpoint.
            MapToolType.BOOKMARKS -> BookmarkSelectDialog(
                requireView().findViewById<MapView>(R.id.mission_map_mapView)
                        .map.bookmarks.toMutableList().apply {
                        add(0, Bookmark(
                            getString(R.string.bookmarks_default_text),
                            requireView().findViewById<MapView>(R.id.mission_map_mapView)
                                    .map.initialViewpoint)
                        )
                    },
                    onBookmarkSelected = { bookmark ->
                        val envelop = GeometryEngine.project(bookmark.viewpoint.targetGeometry,
                                sharedMapViews.sharedMap.getArcGISMap().spatialReference)
                        if ((offlineMapAreaId == null) || (
                                    (offlineMapAreaId != null) && isInsideMapExtent(
                                        envelop, sharedMapViews.sharedMap.getArcGISMap())
                                    )
                        ) {
                            requireView().findViewById<MapView?>(R.id.mission_map_mapView)
                                    ?.setViewpointAsync(bookmark.viewpoint, 1.0f)
                        } else {
                            getString(R.string.eaf_element_not_in_map_extent_error_message).toast()
                        }
                    }).show(childFragmentManager, null)
            else -> {
            }
        }
    }

    /**
     * Companion fields outlive each fragment instance, so a stopped screen can pass state to the
     * next one.
     */
    companion object {
        private const val BLUETOOTH_REQUEST_CODE = 1323

        /**
         * Gates onMissedRefreshMapEvent, as its comment explains.
         */
        private var allowMissedRefreshMapEvent = false
        private var missedRefreshMapEvent = false
        /**
         * Written in onStop and cleared after each first zoom, so a saved viewpoint is used at
         * most once.
         */
        private var previousMapViewPoint: Viewpoint? = null

        fun onMissedRefreshMapEvent() {
            // An event is recorded only while allowMissedRefreshMapEvent is true. It is set true
            // in onStop and false again in onCreateView, onViewCreated and onStart, so only refreshes that
            // arrive while the screen is stopped are remembered.
            missedRefreshMapEvent = allowMissedRefreshMapEvent
        }

        /**
         * Read and clear: a recorded event makes this return true once, and later calls return
         * false until another is recorded.
         */
        fun checkMissedRefreshMapEvent(): Boolean {
            return if (missedRefreshMapEvent) {
                missedRefreshMapEvent = false
                true
            } else {
                false
            }
        }
    }

    /**
     * Chooses the first viewpoint in this order: the requested member, the team, the envelope from
     * checkShowScreen, the viewpoint saved in onStop, and failing all of these the first location
     * fix. A target outside an offline area falls back to the map's initial viewpoint with an
     * error toast.
     */
    private fun getInitialMapZoom(loadType: MapLoadType, initialExtent: Envelope?) {
        val initialMemberUserName = this.initialMemberUserName
        val savedViewpoint = previousMapViewPoint
        val team = loadType.team
        if (initialMemberUserName != null) {
            val memberLocationEnvelope = sharedMapViews.sharedMap.mapItemsView
                    .getItemEnvelop(MapItemsView.GraphicsType.MEMBER_LOCATION,
                            initialMemberUserName)
            // Without a graphic for that member the envelope is null and the map's initial
            // viewpoint is used, with the same toast as for an outside extent.
            if (memberLocationEnvelope != null && (offlineMapAreaId == null ||
                            isInsideMapExtent(memberLocationEnvelope, sharedMapViews.sharedMap.getArcGISMap()))) {
                requireView().findViewById<MapView?>(R.id.mission_map_mapView)
                        ?.setViewpointAsync(Viewpoint(memberLocationEnvelope))
                this.initialMemberUserName = null
                previousMapViewPoint = null
                return
            } else {
                // view initial member location not in extent
                requireView().findViewById<MapView?>(R.id.mission_map_mapView)
                        ?.setViewpointAsync(sharedMapViews.sharedMap.getArcGISMap().initialViewpoint)
                getString(R.string.eaf_element_not_in_map_extent_error_message).toast()
            }
        } else if (team != null) {
            // The team comes from the load type and its envelope covers its members' location
            // graphics.
            val teamEnvelope = team.getTeamEnvelope()
            if (teamEnvelope != null && (offlineMapAreaId == null ||
                            isInsideMapExtent(teamEnvelope, sharedMapViews.sharedMap.getArcGISMap()))) {
                requireView().findViewById<MapView?>(R.id.mission_map_mapView)
                        ?.setViewpointAsync(Viewpoint(teamEnvelope), 1.0f)
                this.initialMemberUserName = null
                previousMapViewPoint = null
                return
            } else {
                // view initial team not in extent, or team has no members
                requireView().findViewById<MapView?>(R.id.mission_map_mapView)
                        ?.setViewpointAsync(sharedMapViews.sharedMap.getArcGISMap().initialViewpoint)
                getString(R.string.eaf_element_not_in_map_extent_error_message).toast()
            }
        } else if (initialExtent != null) {
            if (offlineMapAreaId == null || isInsideMapExtent(initialExtent, sharedMapViews.sharedMap.getArcGISMap())) {
                requireView().findViewById<MapView?>(R.id.mission_map_mapView)
                        ?.setViewpointAsync(Viewpoint(initialExtent))
            } else {
                // view initial extent not in extent of offline map
                requireView().findViewById<MapView?>(R.id.mission_map_mapView)
                        ?.setViewpointAsync(sharedMapViews.sharedMap.getArcGISMap().initialViewpoint)
                getString(R.string.eaf_element_not_in_map_extent_error_message).toast()
            }
        } else if (savedViewpoint != null) {
            requireView().findViewById<MapView?>(R.id.mission_map_mapView)
                    ?.setViewpointAsync(savedViewpoint)
        } else {
            // Waits for the first location fix; the listener removes itself at once so only that
            // one fix is handled.
            sharedMapViews.sharedMap.mapView.locationDisplay.addLocationChangedListener(
                    object : LocationDisplay.LocationChangedListener {
                override fun onLocationChanged(event: LocationDisplay.LocationChangedEvent) {
                    sharedMapViews.sharedMap.mapView.locationDisplay.removeLocationChangedListener(this)
                    // An offline fix outside the area shows the initial viewpoint; any other fix
                    // turns on recentering auto pan.
                    if (offlineMapAreaId != null && (offlineMapAreaId == null
                                    || !isInsideMapExtent(event.location.position, sharedMapViews.sharedMap.getArcGISMap()))) {
                        requireView().findViewById<MapView?>(R.id.mission_map_mapView)?.
                        setViewpointAsync(sharedMapViews.sharedMap.getArcGISMap().
                            initialViewpoint, 1.0f)
                    } else {
                        sharedMapViews.sharedMap.mapView.locationDisplay.autoPanMode =
                                LocationDisplay.AutoPanMode.RECENTER
                    }
                }
            })
        }
        // Reached by every branch except the two early returns, which clear the same two values
        // themselves.
        this.initialMemberUserName = null
        previousMapViewPoint = null
    }

    /**
     * Returns the padded extent of the team members' location graphics, or null when none of them
     * has a graphic.
     */
    private fun Team.getTeamEnvelope(): Envelope? {
        val memberLocationGraphics = sharedMapViews.sharedMap.mapItemsView
                .getItemsEnvelop(MapItemsView.GraphicsType.MEMBER_LOCATION,
                        members)
        return if (memberLocationGraphics != null) {
            computeExtent(0.1, memberLocationGraphics.extent)
        } else {
            null
        }
    }

    /**
     * Wraps a map tool action so a tap before any map is set shows the given message instead of
     * running it.
     */
    private fun setSafeMapToolOnClickListener(view: View, message: String, onClick: () -> Unit) {
        view.setOnClickListener {
            if (sharedMapViews.sharedMap.mapView.map != null) {
                onClick.invoke()
            } else {
                message.toast()
            }
        }
    }
}
