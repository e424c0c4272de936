/*
 * Drives the mission map screen end to end: setUp signs in to a fresh stub server, openMap
 * launches the app and opens the "Flood" mission's map, and tests then act through the map view's
 * touch listener, the tool sheet and the screen's own buttons and dialogs. await is the shared
 * wait: on each pass it runs any service starts the app requested, advances the main looper by 100
 * ms and reads its value again, so work queued on the looper or in ResponderService keeps moving
 * while a test polls. touchMap turns WGS84 longitude/latitude pairs into view pixels from the
 * extent on screen, first panning there if the point lies outside it. Some tests also act as alee
 * through SecondClient, insert messages straight into the DAO, or point the stub portal's mission
 * item at another web map.
 */
package com.esri.responder.tennineone.screen.missionMap

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.mapping.view.LocationDisplay
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.backgroundService.ResponderService
import com.esri.responder.tennineone.awaitScreen
import com.esri.responder.tennineone.awaitValue
import com.esri.responder.tennineone.clickRow
import com.esri.responder.tennineone.descendants
import com.esri.responder.tennineone.launchApp
import com.esri.responder.tennineone.openMission
import com.esri.responder.tennineone.openMissionMap
import com.esri.responder.tennineone.screen.missionMap.MapItemsView.GraphicsType
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.bookmarks.BookmarkSelectDialog
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.createGeomessage.CreateGeomessageView
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.layers.LayersView
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.measure.MeasureView
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.multiItemDetails.MultiItemDetailsView
import com.esri.responder.tennineone.screen.missionOverview.closeMissionConnection
import com.esri.responder.tennineone.shownFragment
import com.esri.responder.tennineone.signInTo
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import com.esri.responder.tennineone.architecture.database.entity.common.enums.MemberType
import com.esri.responder.tennineone.architecture.network.arcgis.toServerMessage
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.Operation
import com.esri.responder.tennineone.architecture.network.arcgis.toJson
import com.esri.responder.tennineone.architecture.network.missionServer.SecondClient
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.sketchDetails.SketchDetailsView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Instant
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.google.gson.JsonArray
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * From the app's start, signed in to the server replacement: the sample mission's map opened from
 * its overview, with its items, taps and tools driven through the app's own views.
 */
@RunWith(RobolectricTestRunner::class)
class MissionMapTest {

    /**
     * Made in setUp, so each test gets its own stub server on a free port.
     */
    private lateinit var server: StubServer
    /**
     * Assigned by openMap or by a test; the activity getter reads it, so using activity before a
     * launch throws.
     */
    private lateinit var app: ActivityController<NavigationHostActivity>
    private val activity get() = app.get()
    /**
     * One controller per test: it is built from the first start intent and reused for every later
     * intent, so the service is created once and each start reaches that same instance's
     * startCommand.
     */
    private var service: ServiceController<ResponderService>? = null
    /**
     * A getter, so the database mediator is looked up from the current Koin container each time.
     */
    private val db get() = KoinInjector.koin().get<ResponderDatabaseMediator>()

    @Before
    fun setUp() {
        // Port 0 picks a free port; signInTo then stores this server as the one the app will
        // reach.
        server = StubServer().start(0)
        signInTo(server)
    }

    @After
    fun tearDown() {
        // The mission connection is closed before the server it talks to is stopped.
        closeMissionConnection()
        server.stop()
    }

    /** Signs in, opens the mission and its map, and waits for the web map and the mission's tasks on it. */
    private fun openMap(): MissionMapContainerView {
        // Launching happens here and not in setUp, so a test can change the stub portal first, as
        // the load-error test does.
        app = launchApp()
        activity.openMission("Flood")
        activity.openMissionMap()
        // The cast throws if the shown fragment is not the map container.
        val map = activity.shownFragment() as MissionMapContainerView
        // Both must hold together: a loaded web map alone can still be waiting for the mission's
        // task graphics.
        await("the web map and the task graphics") {
            map.takeIf { mapView(it).map?.loadStatus == LoadStatus.LOADED && graphicIds(it, GraphicsType.TASK).isNotEmpty() }
        }
        return map
    }

    /**
     * Runs the main looper, its clock, and the service starts the app asks for (Robolectric runs
     * none itself), until [read] gives a value.
     */
    private fun <T : Any> await(what: String, read: () -> T?): T = awaitValue(failure = { "No $what" }) {
        // Robolectric only records service starts, so each pass drains them here.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // generateSequence stops at the first null, which delivers every queued start intent in
        // order.
        generateSequence { app.nextStartedService }.forEach { intent ->
            (service ?: Robolectric.buildService(ResponderService::class.java, intent).create().also { service = it })
                .withIntent(intent).startCommand(0, 0)
        }
        // 100 ms of main-looper time per pass lets delayed posts and animations move on between
        // reads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        read()
    }

    /**
     * The MapView inside the shared map that the container holds.
     */
    private fun mapView(map: MissionMapContainerView): MapView = map.sharedMapViews.sharedMap.mapView

    /**
     * The ids are read from each graphic's GRAPHIC_ID attribute (the cast throws if it is
     * missing); as a set, order and duplicates do not count.
     */
    private fun graphicIds(map: MissionMapContainerView, type: GraphicsType): Set<String> =
        map.sharedMapViews.sharedMap.mapItemsView.graphicsOverlay(type).graphics
            .map { it.attributes[MapItemsView.GRAPHIC_ID] as String }.toSet()

    /**
     * The envelope of the current viewpoint, in the map's spatial reference and not WGS84.
     */
    private fun shownExtent(map: MissionMapContainerView) =
        mapView(map).getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY).targetGeometry.extent

    /**
     * The fragment in the sliding panel, or null while none is shown; callers cast it to the panel
     * they expect.
     */
    private fun panelScreen(map: MissionMapContainerView) = map.childFragmentManager.findFragmentById(R.id.mission_map_sliding_fragment)

    /** A tap (or, with more points, a drag) at these longitudes/latitudes, as the map view's touch listener gets it. */
    private fun touchMap(map: MissionMapContainerView, vararg lonLat: Pair<Double, Double>) {
        // Layout and viewpoint changes still queued apply first, so the extent read is the one the tap meets.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val mapView = mapView(map)
        var extent = shownExtent(map)
        // Only the first point decides whether the map must pan.
        val first = GeometryEngine.project(Point(lonLat[0].first, lonLat[0].second, SpatialReferences.getWgs84()), extent.spatialReference) as Point
        // The map may be following the device elsewhere: panned to the first point, at the same scale.
        if (first.x !in extent.xMin..extent.xMax || first.y !in extent.yMin..extent.yMax) {
            // Re-centres on the first point with the same width and height, so the scale and the
            // pixel mapping stay unchanged.
            mapView.setViewpoint(Viewpoint(Envelope(first.x - extent.width / 2, first.y - extent.height / 2,
                first.x + extent.width / 2, first.y + extent.height / 2, extent.spatialReference)))
            shadowOf(Looper.getMainLooper()).idle()
            // Read again, since the pixel mapping below must use the extent after the pan.
            extent = shownExtent(map)
        }
        // One down time is shared by every event in the gesture.
        val t = SystemClock.uptimeMillis()
        lonLat.forEachIndexed { i, (lon, lat) ->
            val p = GeometryEngine.project(Point(lon, lat, SpatialReferences.getWgs84()), extent.spatialReference) as Point
            // Linear mapping from map units to pixels: with xMin 0, a width of 100 and a 1000 px
            // view, a point at x 25 lands at pixel 250.
            val x = ((p.x - extent.xMin) / extent.width * mapView.width).toFloat()
            // Screen y grows downward, so it is measured from yMax: a point at yMax gives pixel 0
            // and one at the centre gives half the view height.
            val y = ((extent.yMax - p.y) / extent.height * mapView.height).toFloat()
            // The first point is the press, the last the release, and any between are moves; a
            // single point takes the separate branch below.
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; lonLat.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            if (lonLat.size == 1) {
                // A single point becomes a full tap: a press and a release at the same pixel, 50
                // ms apart.
                mapView.onTouchListener.onTouch(mapView, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
                mapView.onTouchListener.onTouch(mapView, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
            } else {
                // Points are spaced 50 ms apart, so three points give DOWN at t, MOVE at t+50 and
                // UP at t+100.
                mapView.onTouchListener.onTouch(mapView, MotionEvent.obtain(t, t + 50L * i, action, x, y, 0))
            }
        }
        // A single tap is confirmed once the double-tap time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Taps the map-tools button, then the tool in its sheet (clicks are debounced: time moves on first). */
    private fun openTool(map: MissionMapContainerView, toolLayoutId: Int) {
        // The second of idle time moves the clock past the click debounce.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        map.requireView().findViewById<View>(R.id.mission_map_mapTools_floatingButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The tool sheet is the latest dialog; findViewById returns null and the click throws if
        // the sheet has no such layout.
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(toolLayoutId).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The sample mission's id, used for DAO queries and to find the stub portal's mission item.
     */
    private companion object { const val MISSION_ID = "5f1a2b3c4d5e6f708192a3b4c5d6e7f8" }

    /**
     * The stub portal URL with its trailing "/portal" removed, followed by the communications
     * layer path, where the server's stored chats are queried.
     */
    private val communications get() = server.portalUrl.removeSuffix("/portal") +
        "/server/rest/services/Hosted/Communications/FeatureServer/0"

    @Test
    fun theMapOpensWithTheMissionItemsAsGraphics() {
        val map = openMap()
        val missionId = map.sharedMapViews.sharedMap.mapItemsView.missionId
        // Only alovelace's tasks are expected on the map; the test asserts there are exactly two
        // and that they match the task graphics.
        val myTasks = db.taskDao.getAllByMissionId(missionId).filter { it.assigneeUserName == "alovelace" }.map { it.id }.toSet()
        val reports = await("the report graphics") {
            // Waits until the report ids are non-empty and equal the report graphics, then asserts
            // there is one.
            db.reportDao.getAllByMissionId(missionId).map { it.id }.toSet().takeIf { it.isNotEmpty() && it == graphicIds(map, GraphicsType.REPORT) }
        }
        assertEquals(2, myTasks.size)
        assertEquals(myTasks, graphicIds(map, GraphicsType.TASK))
        assertEquals(1, reports.size)
    }

    /** A chat from alee to alovelace, as alee's app makes it. */
    private fun aleeChat(missionId: String): Message {
        // The timestamp and dates share one instant, and the message stays live for an hour.
        val now = Instant.now()
        return Message(
            id = "alee-1", missionId = missionId, messageId = "alee-m-1", senderMemberType = MemberType.RESPONDER,
            messageType = Message.MessageType.CHAT, senderUserName = "alee",
            messageUserNames = setOf("alovelace", "alee"), messageTeamInfo = emptySet(), timeStamp = now,
            chatText = "On my way", chatConversationKey = "alee,alovelace|", geomessageTitle = null,
            geomessageComments = null, geomessageSketchJson = null, geomessageType = null, geomessageColor = null,
            staleTime = now.plusSeconds(3600), creatorUsername = "alee", createdDate = now,
            lastEditedUserName = "alee", lastEditedDate = now, location = null, attachments = emptySet(),
            isMessageStoredOnServer = true
        )
    }

    /** alee's own connection to the mission, sending [message] (from alee, to alovelace) as alee's app would. */
    private fun aleeSends(missionId: String, message: (Message) -> Message): SecondClient {
        // The transform lets callers turn the base chat into a geomessage or other variant before
        // it is sent as an ADD.
        val alee = SecondClient(server, missionId)
        val layer = db.missionArcGISDataDao.getById(missionId)!!.featureLayerInfo.communications.featureServiceUrl
        alee.socket.send(message(aleeChat(missionId)).toServerMessage(layer, Operation.ADD).toJson())
        // Returned so the caller can read alee's frames or close the socket.
        return alee
    }

    @Test
    fun aTapOnOneItemOpensItsDetails() {
        val map = openMap()
        aleeSends(map.sharedMapViews.sharedMap.mapItemsView.missionId) {
            // The sketch is a WGS84 point, and the test taps those same coordinates below.
            it.copy(messageType = Message.MessageType.GEOMESSAGE, chatText = "Meet here", geomessageTitle = "Meeting point",
                geomessageSketchJson = """{"geometry":{"x":-0.0899,"y":51.4987,"spatialReference":{"wkid":4326}},"symbol":{"color":[255,0,0,255]}}""")
        }.socket.close(1000, null)
        // Exactly one geomessage graphic, meaning alee's sketch reached the map.
        await("the geomessage graphic") { graphicIds(map, GraphicsType.GEOMESSAGE).singleOrNull() }

        touchMap(map, -0.0899 to 51.4987)
        // A tap on one item opens that item's sketch details in the panel.
        await("the sketch details") { (panelScreen(map) as? SketchDetailsView)?.view }
    }

    @Test
    fun aTapOnSeveralItemsOpensTheMultiItemDetails() {
        val map = openMap()
        await("the report graphic") { graphicIds(map, GraphicsType.REPORT).singleOrNull() }
        // alee's sketch there too, stored before the row of its photo is.
        db.messageDao.insertOrReplace(aleeChat(map.sharedMapViews.sharedMap.mapItemsView.missionId).copy(
            messageType = Message.MessageType.GEOMESSAGE, chatText = "Photo here", attachments = setOf("photo-1"),
            geomessageSketchJson = """{"geometry":{"x":-0.10265,"y":51.5045,"spatialReference":{"wkid":4326}},"symbol":{"color":[255,0,0,255]}}"""))
        await("the geomessage graphic") { graphicIds(map, GraphicsType.GEOMESSAGE).singleOrNull() }
        // A failure in the details' coroutines reaches the default handler.
        var crash: Throwable? = null
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        try {
            // Between the task "Check the bridge" and the report, a hundred metres apart.
            touchMap(map, -0.10265 to 51.5045)
            val details = await("the multi-item details") { (panelScreen(map) as? MultiItemDetailsView)?.view }
            assertTrue(details.descendants { (it as? TextView)?.text == "Check the bridge" }.isNotEmpty())
            await("the sketch in the details") { details.descendants { (it as? TextView)?.text == "Photo here" }.firstOrNull() }
        } finally {
            // Restored in finally so later tests keep the original handler even if an await fails.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        // Checked after the handler is restored: the details must have loaded with no failure.
        assertNull(crash)
    }

    @Test
    fun theBasemapToolChangesTheBasemap() {
        val map = openMap()
        openTool(map, R.id.map_tool_picker_basemap_layout)
        val list = await("the basemap list") {
            // Waits for more than one row, so the list is populated before a row is picked.
            map.childFragmentManager.fragments.firstNotNullOfOrNull { it.view?.findViewById<LinearLayout>(R.id.basemap_select_list_layout) }
                ?.takeIf { it.childCount > 1 }
        }
        (0 until list.childCount).map { list.getChildAt(it) as TextView }.single { it.text == "Streets" }.performClick()
        // The new basemap's name must be "Streets".
        await("the new basemap") { mapView(map).map.basemap.name.takeIf { it == "Streets" } }
    }

    @Test
    fun theLayersToolHidesALayer() {
        val map = openMap()
        openTool(map, R.id.map_tool_picker_layers_layout)
        val rows = await("the layer rows") {
            // Searches the activity's fragments and two levels of child fragments, since
            // LayersView may be nested.
            activity.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments + it.childFragmentManager.fragments.flatMap { c -> c.childFragmentManager.fragments } }
                .filterIsInstance<LayersView>().firstNotNullOfOrNull { it.view?.findViewById<LinearLayout>(R.id.layers_list_layout) }
                ?.takeIf { it.childCount > 0 }
        }
        (0 until rows.childCount).map { rows.getChildAt(it) as CheckBox }.single { it.text == "Tasks" }.performClick()
        // Unchecking the layer removes it from the map's operational layers altogether, not merely
        // hiding it.
        await("the tasks layer hidden") { Unit.takeIf { mapView(map).map.operationalLayers.none { it.name == "Tasks" } } }
    }

    @Test
    fun theMeasureToolShowsTheLengthOfTheLineTapped() {
        val map = openMap()
        openTool(map, R.id.map_tool_picker_measure_layout)
        val measure = await("the measure tool") { (panelScreen(map) as? MeasureView)?.view }
        // Panned to where the taps go (the map may be following the device), then two points 0.01
        // degrees of latitude apart: 1.11 km.
        mapView(map).setViewpoint(Viewpoint(Envelope(-0.12, 51.49, -0.08, 51.52, SpatialReferences.getWgs84())))
        // Two separate single taps, each adding one vertex.
        touchMap(map, -0.1 to 51.50)
        touchMap(map, -0.1 to 51.51)
        val length = measure.findViewById<TextView>(R.id.measure_length_textView)
        // Only the prefix is matched, so rounding and the unit text after it do not matter.
        await("the length, showing ${length.text}") { length.text.toString().takeIf { it.startsWith("Length: 1.1") } }
    }

    @Test
    fun theExtentAndBookmarkToolsSetTheViewpoint() {
        val map = openMap()
        openTool(map, R.id.map_tool_picker_task_extent_layout)
        // The task envelope is projected into the map's spatial reference so its edges compare
        // directly with the extent shown; !! fails if there are no tasks.
        val tasks = GeometryEngine.project(map.sharedMapViews.sharedMap.mapItemsView.getAllItemsEnvelop(GraphicsType.TASK)!!,
            shownExtent(map).spatialReference).extent
        // Only xMin and yMax are compared, since the view's aspect ratio can widen the other
        // edges.
        assertEquals(tasks.xMin, shownExtent(map).xMin, 1e-6)
        assertEquals(tasks.yMax, shownExtent(map).yMax, 1e-6)

        openTool(map, R.id.map_tool_picker_bookmarks_layout)
        // single requires exactly one bookmark dialog to be open.
        val bookmarks = map.childFragmentManager.fragments.filterIsInstance<BookmarkSelectDialog>().single()
        val list = (bookmarks.dialog as AlertDialog).listView
        // Picks the first bookmark as a tap on its row would.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // The first bookmark is expected to bring back the map's initial viewpoint.
        val initial = mapView(map).map.initialViewpoint.targetGeometry.extent
        assertEquals(initial.xMin, shownExtent(map).xMin, 1e-6)
        assertEquals(initial.yMax, shownExtent(map).yMax, 1e-6)

        // The device turns while the bookmarks show: the system makes the dialog again, which
        // closes, its bookmarks gone with the old screen.
        openTool(map, R.id.map_tool_picker_bookmarks_layout)
        // Recreating the activity while the bookmarks show makes the system restore the dialog.
        app.recreate()
        // The wait passes once the latest dialog exists and is no longer showing.
        await("the bookmarks closed") { ShadowDialog.getLatestDialog()?.takeIf { !it.isShowing } }
    }

    @Test
    fun theMapFollowsTheDeviceAndTheLocationAndMemberExtentButtonsActOnIt() {
        val app = RuntimeEnvironment.getApplication() as Application
        // Only fine location is granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { longitude = -0.11; latitude = 51.51; time = System.currentTimeMillis() }
        // A fix is given before the map opens and again after, so a location display started later
        // still gets one.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        val map = openMap()
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        // A single await pass runs the looper so the fix can take effect before the centre is
        // read.
        await("a fix") { Unit }
        // The extent's centre, projected back to WGS84 so it compares with the fix's degrees.
        fun centre() = GeometryEngine.project(shownExtent(map).center, SpatialReferences.getWgs84()) as Point
        assertEquals(-0.11, centre().x, 1e-6)
        assertEquals(51.51, centre().y, 1e-6)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        map.requireView().findViewById<View>(R.id.mission_map_location_floatingButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // With a fix, the location button switches auto-pan to compass navigation.
        assertEquals(LocationDisplay.AutoPanMode.COMPASS_NAVIGATION, mapView(map).locationDisplay.autoPanMode)

        // With no other member located, the member extent tool zooms in on the device.
        val width = shownExtent(map).width
        openTool(map, R.id.map_tool_picker_member_extent_layout)
        assertTrue(shownExtent(map).width < width)
        assertEquals(-0.11, centre().x, 1e-6)
        assertEquals(51.51, centre().y, 1e-6)
    }

    @Test
    fun theLocationButtonBeforeAFixChangesNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val map = openMap()
        // The mode before the tap; with no fix yet it must stay unchanged.
        val mode = mapView(map).locationDisplay.autoPanMode
        map.requireView().findViewById<View>(R.id.mission_map_location_floatingButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(mode, mapView(map).locationDisplay.autoPanMode)
    }

    /** The sample mission names the web map [mapId] from now on. */
    private fun missionNamesMap(mapId: String) =
        server.portal.items.getValue(MISSION_ID).getAsJsonObject("data").add("maps", JsonArray().apply { add(mapId) })

    @Test
    fun refreshLoadsTheMapTheMissionNowNames() {
        val map = openMap()
        // The refresh offer is found by this text.
        val refresh = activity.getString(R.string.refresh)
        // The mission now names a web map, and the app fetches the mission again (as its mission
        // server connection does), then offers to refresh the map.
        fun offeredAfterTheMissionNames(mapId: String) {
            missionNamesMap(mapId)
            // Fetches the mission on the IO dispatcher and blocks until done.
            runBlocking(Dispatchers.IO) { KoinInjector.koin().get<ResponderNetworkMediator>().getMission(MISSION_ID) }
            // Searches the whole window for a shown view with the refresh text, then taps it.
            await("the refresh offer") { activity.window.decorView.descendants { (it as? TextView)?.text == refresh && it.isShown }.firstOrNull() }
                .performClick()
        }
        // A web map that cannot be had: the refresh fails and the map stays.
        val shown = mapView(map).map
        offeredAfterTheMissionNames("00000000000000000000000000000000")
        val failed = activity.getString(R.string.events_notification_message_mission_map_update_failed)
        await("the refresh failure") { ShadowToast.getTextOfLatestToast()?.takeIf { it == failed } }
        // === checks that this is the same map instance, not just an equal one.
        assertTrue(mapView(map).map === shown)

        offeredAfterTheMissionNames("6a7b8c9d0e1f20314253647586970a1b")
        await("the mission's new map") {
            // The new map counts once it has loaded with exactly these operational layers in this
            // order.
            mapView(map).map?.takeIf { it.loadStatus == LoadStatus.LOADED && it.operationalLayers.map { l -> l.name } == listOf("Tasks", "Help Needed") }
        }
    }

    @Test
    fun aMapLeftBeforeItLoadedShowsAgainWithNoItemSelected() {
        missionNamesMap("00000000000000000000000000000000")
        // Launched by hand, because openMap would wait for a map that never loads.
        app = launchApp()
        activity.openMission("Flood")
        activity.openMissionMap()
        val error = activity.getString(R.string.mission_map_load_error_message)
        await("the load error") { ShadowToast.getTextOfLatestToast()?.takeIf { it == error } }
        // The messages opened and closed again from their item: no item is selected.
        val navigation = { activity.findViewById<BottomNavigationView>(R.id.mission_map_bottomNavigationView) }
        // Selecting the same item twice opens the messages and then closes them, with a second of
        // looper time after each.
        repeat(2) { navigation().selectedItemId = R.id.mission_map_my_messages; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        // The titles of the navigation items currently checked.
        val items = { navigation().menu.children.filter { it.isChecked }.map { it.title.toString() }.toList() }
        assertEquals(emptyList<String>(), items())

        // Settings, from the avatar, and back.
        activity.findViewById<View>(R.id.activity_navigation_host_avatarView).performClick()
        activity.awaitScreen { it == "settingsView" }
        // Back from settings returns to the map screen.
        activity.onBackPressed()
        activity.awaitScreen { it == "missionMapScreen" }
        // Waits until the navigation view exists again after the map screen returns.
        await("the map screen's views") { navigation() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(emptyList<String>(), items())
    }

    /** From the map's messages, opens the conversation alee started and picks sketch option [option] (0 point, 1 freehand). */
    private fun sketchInTheConversationWithAlee(option: Int): Pair<SecondClient, View> {
        // The map is opened first, so alee's chat can later be reached from its messages tab.
        val map = openMap()
        val alee = aleeSends(map.sharedMapViews.sharedMap.mapItemsView.missionId) { it }
        map.requireView().findViewById<BottomNavigationView>(R.id.mission_map_bottomNavigationView).selectedItemId = R.id.mission_map_my_messages
        activity.clickRow(R.id.message_feed_recyclerView, "Ann Lee")
        await("the conversation") { activity.findViewById<View>(R.id.chat_send_message_sketch_button) }.performClick()
        // The sketch button's popup; its menu order gives option 0 point and 1 freehand.
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(option))
        // The map again, in sketch mode.
        return alee to await("the sketch screen") {
            (activity.shownFragment() as? MissionMapContainerView)?.let { panelScreen(it) as? CreateGeomessageView }?.view
        }
    }

    /**
     * singleOrNull keeps the await polling while no match, or more than one, is stored.
     */
    private fun sentGeomessage(text: String): Message = await("the geomessage in the conversation") {
        db.messageDao.getAllByMissionId(MISSION_ID).singleOrNull {
            // Matches on conversation key, type and text, and only once the message is stored on
            // the server.
            it.chatConversationKey == "alee,alovelace|" && it.messageType == Message.MessageType.GEOMESSAGE &&
                it.chatText == text && it.isMessageStoredOnServer
        }
    }

    @Test
    fun aSketchedPointIsSentToTheChat() {
        val (alee, sketch) = sketchInTheConversationWithAlee(0)
        // One tap places the point.
        touchMap(activity.shownFragment() as MissionMapContainerView, -0.105 to 51.505)
        sketch.findViewById<EditText>(R.id.chat_send_message_editText).setText("Sandbags here")
        sketch.findViewById<View>(R.id.chat_send_message_send_button).performClick()

        // A point sketch's JSON carries an "x" coordinate.
        assertTrue(sentGeomessage("Sandbags here").geomessageSketchJson!!.contains("\"x\""))
        // alee's client must receive the chat.
        assertTrue(alee.next("chat").toString().contains("Sandbags here"))
        val features = JSONObject(URL("$communications/query?where=1%3D1&outFields=*&f=json").readText()).getJSONArray("features")
        // The server's communications layer must hold the text with msg_type 1.
        assertTrue((0 until features.length()).map { features.getJSONObject(it).getJSONObject("attributes") }
            .any { it.optString("msg_content") == "Sandbags here" && it.optInt("msg_type") == 1 })
        // Closed with code 1000, the WebSocket normal closure.
        alee.socket.close(1000, null)
    }

    @Test
    fun aFreehandLineInAPickedColourIsSentToTheChat() {
        val (alee, sketch) = sketchInTheConversationWithAlee(1)
        // Three points make one drag: a press, a move and a release.
        touchMap(activity.shownFragment() as MissionMapContainerView, -0.11 to 51.50, -0.105 to 51.502, -0.10 to 51.505)
        sketch.findViewById<View>(R.id.mission_draw_content_color_picker_action).performClick()
        val colours = await("the colour picker") {
            // Waits until the colour picker shows six swatches.
            ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.color_picker_recyclerView)?.takeIf { it.childCount == 6 }
        }
        // Picks the third swatch.
        colours.getChildAt(2).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        sketch.findViewById<EditText>(R.id.chat_send_message_editText).setText("Road closed")
        sketch.findViewById<View>(R.id.chat_send_message_send_button).performClick()

        val json = sentGeomessage("Road closed").geomessageSketchJson!!
        // "paths" marks a polyline sketch, and the picked swatch's colour array must appear in it;
        // the JSON is the failure message.
        assertTrue(json, json.contains("\"paths\"") && json.contains("[67,160,71,255]"))
        alee.socket.close(1000, null)
    }
}
