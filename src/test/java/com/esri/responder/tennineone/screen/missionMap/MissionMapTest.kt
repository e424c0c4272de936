package com.esri.responder.tennineone.screen.missionMap

import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.esri.responder.tennineone.architecture.database.entity.common.TeamInfo
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.createGeomessage.CreateGeomessageModel
import io.flic.flic2libandroid.Flic2Manager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.arcgis.OAuthManger
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.common.util.putScreenArgs
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.basemapSelect.BasemapSelectView
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.bookmarks.BookmarkSelectDialog
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.createGeomessage.CreateGeomessageIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.layers.LayersView
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.measure.MeasureIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.measure.MeasureView
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.multiItemDetails.MultiItemDetailsView
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/**
 * The mission map with the app's Koin module: the app signed in to the server replacement through
 * its OAuth manager, the sample mission's data fetched through its network mediator, then the map
 * screen shown.
 */
@RunWith(RobolectricTestRunner::class)
class MissionMapTest {

    private lateinit var server: StubServer
    private lateinit var activity: AppCompatActivity
    private lateinit var missionId: String
    private val db get() = KoinInjector.koin().get<ResponderDatabaseMediator>()

    @Before
    fun setUp() {
        server = StubServer().start(0)
        // The map screen in an activity of the app's theme, with the app's Koin module: the start
        // activity itself cannot start yet (no aggregate server is registered).
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        activity = controller.get()
        activity.setTheme(R.style.AppTheme)
        controller.create()
        KoinInjector.setKoinActivityContext(activity)
        Flic2Manager.initAndGetInstance(activity.applicationContext, Handler(Looper.getMainLooper()))
        val signedIn = CompletableFuture<Result<Unit>>()
        runBlocking(Dispatchers.IO) {
            KoinInjector.koin().get<OAuthManger>().loadPortal(server.portalUrl,
                { signedIn.complete(Result.success(Unit)) }, { signedIn.complete(Result.failure(it)) })
        }
        signedIn.get(30, TimeUnit.SECONDS).getOrThrow()
        val network = KoinInjector.koin().get<ResponderNetworkMediator>()
        missionId = runBlocking(Dispatchers.IO) {
            val mission = network.getMissions().single { it.title == "Flood" }
            network.getMission(mission.id)
            network.getMissionMembers(mission.id)
            network.getMissionTeams(mission.id)
            network.getTasks(mission.id)
            network.getReports(mission.id, network.getReportForms(mission.id))
            network.getMessages(mission.id, Instant.EPOCH, Instant.now())
            mission.id
        }
        controller.start().resume().visible()
    }

    @After
    fun tearDown() = server.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper (its clock too) until [condition] holds. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    private fun showMap(args: Bundle = Bundle()): MissionMapContainerView {
        val map = MissionMapContainerView().apply { arguments = args.putScreenArgs(Screen.Args.MISSION_ID, missionId) }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, map).commitNow()
        waitFor("the web map") { map.mapView.map?.loadStatus == LoadStatus.LOADED }
        return map
    }

    private val MissionMapContainerView.mapView: MapView get() = sharedMapViews.sharedMap.mapView
    private val MissionMapContainerView.mapItemsView: MapItemsView get() = sharedMapViews.sharedMap.mapItemsView
    private val MissionMapContainerView.mapSpatialReference
        get() = mapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY).targetGeometry.spatialReference

    private fun MissionMapContainerView.panelScreen(): Fragment? =
        childFragmentManager.findFragmentById(R.id.mission_map_sliding_fragment)

    /** Taps the map-tools button, then the tool in the sheet (clicks are debounced: time moves on first). */
    private fun MissionMapContainerView.openTool(toolLayoutId: Int) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        requireView().findViewById<View>(R.id.mission_map_mapTools_floatingButton).performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(toolLayoutId).performClick()
        idle()
    }

    private fun MissionMapContainerView.graphicIds(type: MapItemsView.GraphicsType): Set<String> =
        mapItemsView.graphicsOverlay(type).graphics.map { it.attributes[MapItemsView.GRAPHIC_ID] as String }.toSet()

    private fun MissionMapContainerView.awaitTaskGraphics(): Set<String> {
        val myTasks = db.taskDao.getAllByMissionId(missionId).filter { it.assigneeUserName == "alovelace" }.map { it.id }.toSet()
        waitFor("the task graphics") { graphicIds(MapItemsView.GraphicsType.TASK) == myTasks }
        return myTasks
    }

    @Test
    fun mapOpensWithTheMissionItemsAsGraphics() {
        val map = showMap()
        val reports = db.reportDao.getAllByMissionId(missionId).map { it.id }.toSet()
        assertEquals(2, map.awaitTaskGraphics().size)
        assertEquals(1, reports.size)
        waitFor("the report graphics") { map.graphicIds(MapItemsView.GraphicsType.REPORT) == reports }
    }

    @Test
    fun aTapOnTwoItemsOpensTheirDetails() {
        val map = showMap()
        map.awaitTaskGraphics()
        val tasks = map.mapItemsView.graphicsOverlay(MapItemsView.GraphicsType.TASK).graphics
        val a = tasks[0].geometry as Point
        val b = tasks[1].geometry as Point
        // A tap half-way between the two tasks, with a tolerance that reaches both.
        val tapped = GeometryEngine.project(Point((a.x + b.x) / 2, (a.y + b.y) / 2, SpatialReferences.getWgs84()), map.mapSpatialReference) as Point
        val both = GeometryEngine.project(Envelope(a.x, a.y, b.x, b.y, SpatialReferences.getWgs84()), map.mapSpatialReference).extent
        map.mapItemsView.onMapTapped(tapped, maxOf(both.width, both.height))
        waitFor("the multi-item details") { (map.panelScreen() as? MultiItemDetailsView)?.view != null }
    }

    @Test
    fun basemapToolChangesTheBasemap() {
        val map = showMap()
        map.openTool(R.id.map_tool_picker_basemap_layout)
        val sheet = map.childFragmentManager.fragments.filterIsInstance<BasemapSelectView>().single()
        waitFor("the basemap list") { (sheet.view?.findViewById<LinearLayout>(R.id.basemap_select_list_layout)?.childCount ?: 0) > 1 }
        val list = sheet.requireView().findViewById<LinearLayout>(R.id.basemap_select_list_layout)
        (0 until list.childCount).map { list.getChildAt(it) as TextView }.single { it.text == "Streets" }.performClick()
        waitFor("the new basemap") { map.mapView.map.basemap.name == "Streets" }
    }

    @Test
    fun layersToolHidesALayer() {
        val map = showMap()
        map.openTool(R.id.map_tool_picker_layers_layout)
        fun layersTab() = activity.supportFragmentManager.fragments.filterIsInstance<LayersView>().singleOrNull { it.view != null }
        waitFor("the layers tab") { layersTab() != null }
        val rows = layersTab()!!.requireView().findViewById<LinearLayout>(R.id.layers_list_layout)
        waitFor("the layer rows") { rows.childCount > 0 }
        (0 until rows.childCount).map { rows.getChildAt(it) as CheckBox }.single { it.text == "Tasks" }.performClick()
        waitFor("the tasks layer hidden") { map.mapView.map.operationalLayers.none { it.name == "Tasks" } }
    }

    @Test
    fun measureToolShowsTheMeasuredLength() {
        val map = showMap()
        map.openTool(R.id.map_tool_picker_measure_layout)
        waitFor("the measure tool") { (map.panelScreen() as? MeasureView)?.view != null }
        val measure = map.panelScreen() as MeasureView
        // Two points 0.01 degrees of latitude apart: 1.11 km.
        listOf(Point(-0.1, 51.50, SpatialReferences.getWgs84()), Point(-0.1, 51.51, SpatialReferences.getWgs84())).forEach {
            measure.performAction(MeasureIntent.Action.AddPoint(GeometryEngine.project(it, map.mapSpatialReference) as Point))
        }
        val length = measure.requireView().findViewById<TextView>(R.id.measure_length_textView)
        waitFor("the length") { length.text.toString() == "Length: 1.11 km" }
    }

    @Test
    fun taskExtentAndBookmarkToolsSetTheViewpoint() {
        val map = showMap()
        map.awaitTaskGraphics()
        fun shown() = map.mapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY).targetGeometry.extent

        map.openTool(R.id.map_tool_picker_task_extent_layout)
        val tasks = map.mapItemsView.getAllItemsEnvelop(MapItemsView.GraphicsType.TASK)!!
        val taskExtent = GeometryEngine.project(tasks, shown().spatialReference).extent
        assertEquals(taskExtent.xMin, shown().xMin, 1e-6)
        assertEquals(taskExtent.yMax, shown().yMax, 1e-6)

        map.openTool(R.id.map_tool_picker_bookmarks_layout)
        val bookmarks = map.childFragmentManager.fragments.filterIsInstance<BookmarkSelectDialog>().single()
        val list = (bookmarks.dialog as AlertDialog).listView
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        idle()
        val initial = map.mapView.map.initialViewpoint.targetGeometry.extent
        assertEquals(initial.xMin, shown().xMin, 1e-6)
        assertEquals(initial.yMax, shown().yMax, 1e-6)
    }

    @Test
    fun aSketchedGeomessageIsSentToTheChat() {
        val conversationKey = "alovelace,cmorgan|"
        // The create-geomessage model as its screen gets it: mission, point mode, conversation,
        // members, teams.
        val model = KoinInjector.koin().get<MviModel<CreateGeomessageModel.ViewState, CreateGeomessageIntent.Action>>(
            named(Screen.CREATE_GEOMESSAGE.name)
        ) { parametersOf(missionId, true, conversationKey, setOf("cmorgan"), emptySet<TeamInfo>()) }
        val intent = KoinInjector.koin().get<MviIntent<CreateGeomessageIntent.Action>>(named(Screen.CREATE_GEOMESSAGE.name))
        model.observeActions(intent.intentActionStream)
        idle()
        GlobalScope.launch(Dispatchers.Main) {
            intent.intentActionStream.emit(CreateGeomessageIntent.Action.SetPoint(Point(-0.1, 51.5, SpatialReferences.getWgs84())))
            intent.intentActionStream.emit(CreateGeomessageIntent.Action.SendChat("Sandbags here", emptySet()))
        }
        waitFor("the geomessage in the conversation") {
            db.messageDao.getAllByMissionId(missionId).any {
                it.chatConversationKey == conversationKey && it.messageType == Message.MessageType.GEOMESSAGE &&
                    it.chatText == "Sandbags here" && it.geomessageSketchJson != null && it.isMessageStoredOnServer
            }
        }
        var completed = false
        model.viewStateStream.value.showGeomessageCompleted.getValue({ completed = true })
        assertTrue(completed)
        val communications = server.portalUrl.removeSuffix("/portal") +
            "/server/rest/services/Hosted/Communications/FeatureServer/0/query?where=1%3D1&outFields=*&f=json"
        val features = JSONObject(URL(communications).readText()).getJSONArray("features")
        assertTrue((0 until features.length()).map { features.getJSONObject(it).getJSONObject("attributes") }
            .any { it.optString("msg_content") == "Sandbags here" && it.optInt("msg_type") == 1 })
    }
}
