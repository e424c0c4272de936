package com.esri.responder.tennineone.screen.report

import android.Manifest
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.awaitScreen
import com.esri.responder.tennineone.awaitValue
import com.esri.responder.tennineone.descendants
import com.esri.responder.tennineone.launchApp
import com.esri.responder.tennineone.openMission
import com.esri.responder.tennineone.openMissionMap
import com.esri.responder.tennineone.screen.missionMap.MapItemsView
import com.esri.responder.tennineone.screen.missionMap.MissionMapContainerView
import com.esri.responder.tennineone.screen.missionOverview.awaitApp
import com.esri.responder.tennineone.screen.missionOverview.awaitMissionServer
import com.esri.responder.tennineone.screen.missionOverview.closeMissionConnection
import com.esri.responder.tennineone.shownFragment
import com.esri.responder.tennineone.shownScreenName
import com.esri.responder.tennineone.signInTo
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/**
 * From the app's start, signed in to the server replacement, on the sample mission's map: the
 * Reports item of the bottom navigation lists the mission's report forms, a form started at the
 * device location opens the report form, and a sent report opens in its details from the map.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h4000dp")
class ReportFormTest {

    private lateinit var server: StubServer
    private lateinit var activity: NavigationHostActivity
    private lateinit var mapView: MapView

    @Before
    fun setUp() {
        server = StubServer().start(0)
        // The map keeps its last viewpoint for its next showing (MissionMapContainerView's companion):
        // forget one an earlier test's app left, so the map opens at the web map's own extent.
        MissionMapContainerView::class.java.getDeclaredField("previousMapViewPoint").apply { isAccessible = true }.set(null, null)
        signInTo(server)
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        activity = launchApp().get()
        activity.openMission("Flood")
        awaitMissionServer()
        activity.openMissionMap()
        mapView = awaitValue { activity.findViewById<MapView>(R.id.mission_map_mapView)?.takeIf { it.map != null && it.width > 0 } }
    }

    @After
    fun tearDown() {
        closeMissionConnection()
        server.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun content(): View = activity.findViewById(android.R.id.content)

    /** A visible text view of the shown screens that reads [text], once one does. */
    private fun awaitText(text: String): View = awaitValue(failure = { "No \"$text\" shown" }) {
        content().descendants { it is TextView && it.isShown && it.text.toString() == text }.firstOrNull()
    }

    /** The device's last fix, at a tenth of the way into the shown map from its top-left corner. */
    private fun placeDeviceInMap(): Point {
        val mapPoint = mapView.screenToLocation(android.graphics.Point(mapView.width / 10, mapView.height / 10))!!
        val point = GeometryEngine.project(mapPoint, SpatialReferences.getWgs84()) as Point
        val manager = activity.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(android.location.Location(LocationManager.GPS_PROVIDER).apply {
            longitude = point.x
            latitude = point.y
            time = System.currentTimeMillis()
        })
        return point
    }

    /** Reports in the map's bottom navigation; gives the row title of the form [formTitle]. */
    private fun openReportForms(formTitle: String): View {
        activity.findViewById<View>(R.id.mission_map_bottomNavigationView)
            .findViewById<View>(R.id.mission_map_submit_report).performClick()
        idle()
        return awaitText(formTitle)
    }

    /** The list holding the row [view]. */
    private fun listOf(view: View): RecyclerView =
        generateSequence(view.parent) { it.parent }.filterIsInstance<RecyclerView>().first()

    /** Start on the row of the form [title], then the device location in the location selector. */
    private fun pickDeviceLocation(title: View) {
        val list = listOf(title)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        list.findContainingItemView(title)!!.findViewById<View>(R.id.report_form_mission_item_start_button).performClick()
        idle()
        awaitValue(failure = { "No location selector" }) {
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.report_form_location_selector_device_location_layout)
        }.performClick()
        idle()
    }

    /** Start on the row of the form [title], then the device location; the form opens. */
    private fun startReportAtDeviceLocation(title: View) {
        pickDeviceLocation(title)
        activity.awaitScreen { it == "reportFormView" }
        awaitValue { questions().takeIf { it.childCount == 8 } }
    }

    private fun questions(): RecyclerView = content().descendants { it.id == R.id.report_form_report_questions_recyclerView }.single() as RecyclerView

    /** The row of the question labelled [label] (required ones carry " *"). */
    private fun row(label: String): View {
        val list = questions()
        return (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.report_question_label_textView)?.text?.removeSuffix(" *") == label }
    }

    private fun choices(label: String): List<CheckBox> {
        val box = row(label).findViewById<LinearLayout>(R.id.report_question_choices_layout)
        return (0 until box.childCount).map { box.getChildAt(it) as? CheckBox ?: box.getChildAt(it).findViewById(R.id.checkboxIconView_item_layout_checkBox) }
    }

    private fun submitButton() = content().findViewById<Button>(R.id.report_form_submit_button)

    private fun reportsOnServer(): List<JSONObject> {
        val url = "${server.portalUrl.trimEnd('/')}/server/rest/services/Hosted/Reports/FeatureServer/0/query?where=1%3D1&outFields=*&f=json"
        val features = JSONObject(URL(url).readText()).getJSONArray("features")
        return (0 until features.length()).map { features.getJSONObject(it).getJSONObject("attributes") }
    }

    /** A tap on the map where [point] (WGS84) is shown. */
    private fun tapMapAt(point: Point) {
        val extent = mapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY).targetGeometry.extent
        val shown = GeometryEngine.project(point, extent.spatialReference) as Point
        val x = ((shown.x - extent.xMin) / extent.width * mapView.width).toFloat()
        val y = ((extent.yMax - shown.y) / extent.height * mapView.height).toFloat()
        val down = SystemClock.uptimeMillis()
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun aReportWithEveryQuestionTypeIsSentAndItsDetailsOpenFromTheMap() {
        val before = reportsOnServer().size
        val deviceAt = placeDeviceInMap()
        // The mission tab lists the mission's user forms; the sensor form is not among them.
        val form = openReportForms("Damage Report")
        val missionList = listOf(form)
        assertEquals(R.id.report_form_list_recyclerView, missionList.id)
        assertTrue(missionList.descendants { (it as? TextView)?.text?.toString() == "Help Needed" }.isEmpty())

        startReportAtDeviceLocation(form)
        row("Place").findViewById<EditText>(R.id.report_question_text_editText).setText("Main Street 1")
        row("What happened").findViewById<EditText>(R.id.report_question_text_editText).setText("Water in the cellar")
        row("People affected").findViewById<EditText>(R.id.report_question_number_editText).setText("4")
        choices("Severity").single { it.text == "Major" }.isChecked = true
        choices("Needs").filter { it.text == "Water" || it.text == "Food" }.forEach { it.isChecked = true }
        row("Road").findViewById<Spinner>(R.id.report_question_dropdown_spinner).setSelection(3)
        row("Seen at").performClick()
        val dateDialog = ShadowDialog.getLatestDialog() as AlertDialog
        dateDialog.findViewById<DatePicker>(R.id.date_picker)!!.updateDate(2024, 4, 17)
        dateDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val timeDialog = ShadowDialog.getLatestDialog() as AlertDialog
        timeDialog.findViewById<TimePicker>(R.id.time_picker)!!.apply { hour = 9; minute = 30 }
        timeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(submitButton().isEnabled)
        submitButton().performClick()

        val sent = awaitApp(failure = { "No report on the server" }) { reportsOnServer().takeIf { it.size > before }?.last() }
        assertEquals("Main Street 1", sent.getString("place"))
        assertEquals("Water in the cellar", sent.getString("details"))
        assertEquals(4, sent.getInt("people"))
        assertEquals("major", sent.getString("severity"))
        // Multiple choice answers are stored by their values.
        assertEquals(setOf("water", "food"), sent.getString("needs").split(",").toSet())
        assertEquals("closed", sent.getString("road"))
        assertFalse(sent.isNull("seen_at"))

        // The result dialog closes after 2 s and the map shows again, with the new report on it.
        awaitValue { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); activity.findViewById<MapView>(R.id.mission_map_mapView)?.takeIf { it.map != null } }
        mapView = activity.findViewById(R.id.mission_map_mapView)
        val mapItems = (activity.shownFragment() as MissionMapContainerView).sharedMapViews.sharedMap.mapItemsView
        val db = KoinInjector.koin().get<ResponderDatabaseMediator>()
        val sentId = awaitValue { db.reportDao.getAllByMissionId(mapItems.missionId).singleOrNull { it.location.longitude == deviceAt.x }?.id }
        awaitValue { mapItems.graphicsOverlay(MapItemsView.GraphicsType.REPORT).graphics.firstOrNull { it.attributes[MapItemsView.GRAPHIC_ID] == sentId } }
        tapMapAt(deviceAt)
        val details = awaitValue { content().descendants { it.id == R.id.report_details_recyclerView && it.isShown }.singleOrNull() }
        awaitText("Main Street 1")
        assertEquals("Damage Report", content().findViewById<TextView>(R.id.report_details_header_title_textView).text.toString())
        assertEquals("alovelace", content().findViewById<TextView>(R.id.report_details_submitted_by_textView).text.toString())
        assertTrue(details.descendants { (it as? TextView)?.text?.toString() == "Water in the cellar" }.isNotEmpty())
        // The details list the multiple choice answers by their labels.
        val needs = (details as RecyclerView).findContainingItemView(details.descendants {
            it.id == R.id.report_details_item_title_textView && (it as TextView).text.toString() == "Needs" }.single())!!
        assertEquals(listOf("Water", "Food"), awaitValue {
            needs.descendants { it is TextView && it.id != R.id.report_details_item_title_textView }
                .map { (it as TextView).text.toString() }.takeIf { it.isNotEmpty() } })
        // Stored again, as a sync does, the report shows again with its rows bound anew: only a list
        // of several answers has a divider, and only one.
        db.reportDao.insertOrReplace(db.reportDao.getById(sentId)!!)
        repeat(10) { Thread.sleep(50); idle() }
        val answerLists = details.descendants { it.id == R.id.report_details_item_recyclerView }.map { it as RecyclerView }
        assertEquals(answerLists.map { if (it.adapter!!.itemCount > 1) 1 else 0 }, answerLists.map { it.itemDecorationCount })
    }

    @Test
    fun anIncompleteOrInvalidReportIsRefused() {
        val before = reportsOnServer().size
        // Without a device fix, the device location opens no form.
        val form = openReportForms("Damage Report")
        pickDeviceLocation(form)
        assertEquals("missionMapScreen", activity.shownScreenName())
        placeDeviceInMap()
        startReportAtDeviceLocation(form)
        choices("Severity").first().isChecked = true
        // "Place" is required and still empty: the form cannot be sent.
        assertFalse(submitButton().isEnabled)
        row("Place").findViewById<EditText>(R.id.report_question_text_editText).setText("Main Street 1")
        assertTrue(submitButton().isEnabled)
        // A number still being typed, only "-" or ".", is no answer yet.
        val people = row("People affected").findViewById<EditText>(R.id.report_question_number_editText)
        people.setText("-")
        people.setText(".")
        // The number question asks for an integer: the model refuses 2.5.
        people.setText("2.5")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        submitButton().performClick()
        val refusal = activity.getString(R.string.report_invalid_message)
        awaitValue(failure = { "No refusal" }) {
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
                ?.descendants { (it as? TextView)?.text?.toString() == refusal }?.firstOrNull()
        }
        assertEquals(before, reportsOnServer().size)
    }
}
