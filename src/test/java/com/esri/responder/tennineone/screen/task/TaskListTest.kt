/*
 * Runs Robolectric tests against a fresh StubServer for each test: setUp signs in, launches the
 * app, opens the Flood mission's map and taps its task button, and tearDown closes the mission
 * connection before stopping the server. Each test drives views found by id and reaches the map's
 * panel screens through panelScreen and the helpers that wait on it. Outcomes are checked in up to
 * three places: the views, the local database taken from Koin, and the server's feature services,
 * queried over HTTP by taskOnServer and reportsOnServer. Waits go through awaitValue and awaitApp,
 * whose non-null result the test then uses, and through idle, which advances the main looper.
 */
package com.esri.responder.tennineone.screen.task

import android.Manifest
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.toPortalEnum
import com.esri.responder.tennineone.awaitScreen
import com.esri.responder.tennineone.awaitValue
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import com.esri.responder.tennineone.common.util.getRequiredScreenArgsParcelable
import com.esri.responder.tennineone.common.util.toLocation
import com.esri.responder.tennineone.descendants
import com.esri.responder.tennineone.launchApp
import com.esri.responder.tennineone.openMission
import com.esri.responder.tennineone.openMissionMap
import com.esri.responder.tennineone.screen.missionMap.MissionMapContainerView
import com.esri.responder.tennineone.screen.missionOverview.awaitApp
import com.esri.responder.tennineone.screen.missionOverview.awaitDisconnected
import com.esri.responder.tennineone.screen.missionOverview.awaitMissionServer
import com.esri.responder.tennineone.screen.missionOverview.closeMissionConnection
import com.esri.responder.tennineone.screen.report.dropPoint.DropPointView
import com.esri.responder.tennineone.screen.report.reportForm.ReportFormView
import com.esri.responder.tennineone.screen.task.taskDetails.TaskDetailsView
import com.esri.responder.tennineone.screen.task.taskList.TaskListView
import com.esri.responder.tennineone.shownFragment
import com.esri.responder.tennineone.signInTo
import java.net.URL
import java.net.URLEncoder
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
 * From the app's start, signed in to the server replacement, on the Flood mission's map: the task
 * list from the bottom navigation, a task's details (status and notes sent to the server), and a
 * report made from a task, its location from the device or dropped on the map.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
class TaskListTest {

    /**
     * Set anew by each setUp; every server URL below is built from its portalUrl rather than a
     * fixed address.
     */
    private lateinit var server: StubServer
    private lateinit var activity: NavigationHostActivity
    /**
     * The mission map fragment; the task list, task details and drop point screens appear as its
     * child fragments in the sliding panel.
     */
    private lateinit var map: MissionMapContainerView
    /**
     * A getter, so each read asks Koin again and gets whatever it holds at that moment.
     */
    private val db get() = KoinInjector.koin().get<ResponderDatabaseMediator>()

    @Before
    fun setUp() {
        server = StubServer().start(0)
        // Sign-in happens before launchApp, so the app starts already signed in.
        signInTo(server)
        activity = launchApp().get()
        activity.openMission("Flood")
        awaitMissionServer()
        activity.openMissionMap()
        map = activity.shownFragment() as MissionMapContainerView
        // Puts the task list into the map's sliding panel, where taskRows looks for it.
        map.requireView().findViewById<View>(R.id.mission_map_my_tasks).performClick()
    }

    @After
    fun tearDown() {
        closeMissionConnection()
        server.stop()
    }

    /**
     * idleFor moves Robolectric's clock forward by the given time and runs main-looper tasks due
     * by then; the default of 0 runs only what is already due, while idle(1000) also runs work
     * posted with delays of up to one second.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Null while the panel holds no fragment; callers cast with as?, so another screen also counts
     * as not there yet.
     */
    private fun panelScreen(): Fragment? = map.childFragmentManager.findFragmentById(R.id.mission_map_sliding_fragment)

    /**
     * An empty list reads as not loaded, so a mission whose task list stays empty fails with "No
     * task list" rather than giving no rows.
     */
    private fun taskRows(): List<View> = awaitValue(failure = { "No task list" }) {
        (panelScreen() as? TaskListView)?.view?.findViewById<LinearLayout>(R.id.task_list_linearLayout)
            ?.takeIf { it.childCount > 0 }?.let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
    }

    private fun View.title() = findViewById<TextView>(R.id.task_list_item_title_textView).text.toString()

    /** Taps the task's row in the list; its details show once loaded. */
    private fun openTask(title: String): View {
        // single throws unless exactly one row has this title, so the tests depend on titles being
        // unique within the mission.
        taskRows().single { it.title() == title }.performClick()
        return openTaskShown()
    }

    /**
     * Requires both the details screen in the panel and its scrolling content visible; openTask
     * uses it after a tap, and a test uses it directly when back navigation shows the task again
     * without a tap.
     */
    private fun openTaskShown(): View = awaitValue(failure = { "No task details" }) {
        (panelScreen() as? TaskDetailsView)?.view?.takeIf {
            it.findViewById<View>(R.id.task_details_content_sv).visibility == View.VISIBLE
        }
    }

    private fun taskOnServer(title: String): JSONObject {
        // URLEncoder writes spaces as +, = as %3D and quotes as %27, so "Check the bridge" becomes
        // name+%3D+%27Check+the+bridge%27.
        val where = URLEncoder.encode("name = '$title'", "UTF-8")
        val url = "${server.portalUrl.trimEnd('/')}/server/rest/services/Hosted/Communications/FeatureServer/1/query?where=$where&outFields=*&f=json"
        // Only the first matching feature's attributes are returned; with no match
        // getJSONObject(0) throws.
        return JSONObject(URL(url).readText()).getJSONArray("features").getJSONObject(0).getJSONObject("attributes")
    }

    private fun reportsOnServer(): List<JSONObject> {
        // where=1%3D1 is the always-true clause 1=1, so every report is returned.
        val url = "${server.portalUrl.trimEnd('/')}/server/rest/services/Hosted/Reports/FeatureServer/0/query?where=1%3D1&outFields=*&f=json"
        val features = JSONObject(URL(url).readText()).getJSONArray("features")
        return (0 until features.length()).map { features.getJSONObject(it).getJSONObject("attributes") }
    }

    /** Taps the task's submit report button, then the location selector's row [rowId]. */
    private fun submitReportFrom(details: View, rowId: Int) {
        details.findViewById<Button>(R.id.task_details_submit_report_button).performClick()
        // The latest dialog is taken to be the location selector; rowId picks between its device
        // location row and its custom location row.
        awaitValue(failure = { "No location selector" }) { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(rowId) }
            .performClick()
        // Lets the click's posted work run before the caller looks for the next screen.
        idle()
    }

    @Test
    fun theListShowsTheMissionsTasks() {
        val missionId = db.missionDao.getAll().single { it.title == "Flood" }.id
        // Waits until the mission's tasks are in the database, since the rows are compared against
        // them.
        val tasks = awaitValue { db.taskDao.getAllByMissionId(missionId).takeIf { it.isNotEmpty() } }
        // Untitled tasks are expected to show as "Task"; both sides are sorted, so the row order
        // is not checked.
        assertEquals(tasks.map { it.title ?: "Task" }.sorted(), taskRows().map { it.title() }.sorted())
    }

    @Test
    fun aTasksStatusAndNotesReachTheServer() {
        val details = openTask("Sandbags to Mill Street")
        val status = details.findViewById<AppCompatSpinner>(R.id.task_details_status_spinner)
        // Picks the one spinner position whose item is PAUSED; single throws if there are none or
        // several.
        status.setSelection((0 until status.count).single { status.getItemAtPosition(it) == Task.Status.PAUSED })
        details.findViewById<EditText>(R.id.task_details_notes_editText).setText("Road flooded, waiting")
        // Lets the text change be handled before the update is tapped.
        idle()
        details.findViewById<Button>(R.id.task_details_update_task_button).performClick()

        val onServer = awaitApp(failure = { "The task is not updated" }) {
            // The server stores the status as the portal enum value, so it is compared with
            // toPortalEnum rather than with the Task.Status itself.
            taskOnServer("Sandbags to Mill Street").takeIf { it.optInt("status") == Task.Status.PAUSED.toPortalEnum() }
        }
        assertEquals("Road flooded, waiting", onServer.getString("notes"))
        assertEquals("alovelace", onServer.getString("last_edited_user"))
        // After the update, the test only requires that some dialog is showing.
        awaitValue { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
    }

    @Test
    fun aTaskWithServerAttachmentsCanBeUpdatedOnceEditedAndNotAgainUntilEditedAgain() {
        val details = openTask("Count shelter places")
        idle()
        val update = details.findViewById<Button>(R.id.task_details_update_task_button)
        // The update button is disabled while nothing has been edited.
        assertFalse(update.isEnabled)
        details.findViewById<EditText>(R.id.task_details_notes_editText).setText("65 places free")
        idle()
        assertTrue(update.isEnabled)
        update.performClick()

        awaitApp(failure = { "The task is not updated" }) {
            taskOnServer("Count shelter places").takeIf { it.optString("notes") == "65 places free" }
        }
        // Once the update is sent, the button must turn disabled again until the next edit.
        awaitApp(failure = { "Update task stays enabled" }) { true.takeIf { !update.isEnabled } }
    }

    @Test
    fun anUpdateMadeWhileTheServerIsStoppedIsKeptOnTheDevice() {
        val details = openTask("Sandbags to Mill Street")
        details.findViewById<EditText>(R.id.task_details_notes_editText).setText("Road flooded, waiting")
        idle()
        server.stop()
        // Waits for the app to notice the disconnection, so the tap below happens offline.
        awaitDisconnected()
        details.findViewById<Button>(R.id.task_details_update_task_button).performClick()

        awaitApp(failure = { "The update is not kept" }) {
            // Kept locally with the new notes and isStoredOnServer false.
            db.taskDao.getAll().single { it.title == "Sandbags to Mill Street" }
                .takeIf { it.notes == "Road flooded, waiting" && !it.isStoredOnServer }
        }
    }

    @Test
    fun aTaskRemovedWhileShownIsReportedUnavailable() {
        openTask("Sandbags to Mill Street")
        // Removed on the server too, so a task sync of the app's that is still under way does not bring it back.
        val where = URLEncoder.encode("name = 'Sandbags to Mill Street'", "UTF-8")
        // The check only looks for a success flag anywhere in the reply, and the failure message
        // is the whole reply.
        URL("${server.portalUrl.trimEnd('/')}/server/rest/services/Hosted/Communications/FeatureServer/1/deleteFeatures?where=$where&f=json").readText().also { assertTrue(it, it.contains("\"success\":true")) }
        // Deleting the local row while its details are shown is what should bring up the
        // unavailable dialog.
        db.taskDao.deleteById(db.taskDao.getAll().single { it.title == "Sandbags to Mill Street" }.id)

        val dialog = awaitValue(failure = { "No unavailable dialog" }) { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertEquals(activity.getString(R.string.unavailable), dialog.findViewById<TextView>(android.R.id.message).text.toString())
        // After the dialog, the panel must return to the task list.
        awaitValue(failure = { "Still on the task" }) { panelScreen() as? TaskListView }
    }

    @Test
    fun aReportMadeFromATaskCompletesIt() {
        // Taken first, so the new report can be found by dropping this many from the later query.
        val before = reportsOnServer().size
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Without a device fix, the device location leaves the task shown.
        val details = openTask("Check the bridge")
        submitReportFrom(details, R.id.report_form_location_selector_device_location_layout)
        // Still on the details, because no device fix exists yet.
        assertTrue(panelScreen() is TaskDetailsView)
        // The fix is stamped with the current time.
        val here = android.location.Location(LocationManager.GPS_PROVIDER).apply {
            longitude = -122.68; latitude = 45.52; time = System.currentTimeMillis()
        }
        // Feeds the fix to Robolectric's LocationManager, so the second attempt has a device
        // location.
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(here)

        submitReportFrom(details, R.id.report_form_location_selector_device_location_layout)
        val form = awaitValue(failure = { "No report form" }) { (activity.shownFragment() as? ReportFormView)?.view }
        val questions = form.findViewById<RecyclerView>(R.id.report_form_report_questions_recyclerView)
        // Matches a label with the required marker " *" removed, so "Place *" matches "Place",
        // then returns the RecyclerView item that holds it.
        fun row(label: String) = awaitValue(failure = { "No question $label" }) {
            questions.descendants { (it as? TextView)?.text?.removeSuffix(" *") == label }.firstOrNull()
                ?.let { questions.findContainingItemView(it) }
        }
        row("Place").findViewById<EditText>(R.id.report_question_text_editText).setText("Mill Street bridge")
        // Ticks the first checkbox under Severity, whichever answer that is.
        row("Severity").descendants { it is android.widget.CheckBox }.first().performClick()
        idle(1000)
        form.findViewById<Button>(R.id.report_form_submit_button).performClick()

        // The first report beyond the count taken before the test began.
        val report = awaitApp(failure = { "No report on the server" }) { reportsOnServer().drop(before).firstOrNull() }
        assertEquals("Mill Street bridge", report.getString("place"))
        val task = awaitApp(failure = { "The task is not completed" }) {
            taskOnServer("Check the bridge").takeIf { it.optInt("status") == Task.Status.COMPLETED.toPortalEnum() }
        }
        // The task's report_url must end with the new report's object id: a URL ending in "/42"
        // gives "42".
        assertEquals(report.getInt("OBJECTID").toString(), task.getString("report_url").substringAfterLast('/'))
    }

    @Test
    fun aPointDroppedOnTheMapGoesToTheTasksReportForm() {
        // The custom location row opens the drop point screen in the panel.
        submitReportFrom(openTask("Check the bridge"), R.id.report_form_location_selector_custom_location_layout)
        awaitValue(failure = { "No drop point screen" }) { (panelScreen() as? DropPointView)?.view }
        // Back with no point dropped: the task again.
        activity.onBackPressed()
        idle()
        awaitValue(failure = { "Not back on the task" }) { (panelScreen() as? TaskDetailsView)?.view }

        // openTaskShown rather than openTask, because going back shows the details again without a
        // row tap.
        submitReportFrom(openTaskShown(), R.id.report_form_location_selector_custom_location_layout)
        val dropPoint = awaitValue(failure = { "No drop point screen" }) { (panelScreen() as? DropPointView)?.view }

        val mapView = map.requireView().findViewById<MapView>(R.id.mission_map_mapView)
        // A third of the width and height, off the map's centre.
        val x = mapView.width / 3f
        val y = mapView.height / 3f
        // The point under the tap, read as the tap meets the map (which may still follow an earlier fix).
        idle()
        // Read before the tap is sent, so the expected location is the one under the tap as the
        // map stands at that moment.
        val dropped = mapView.screenToLocation(android.graphics.Point(x.toInt(), y.toInt())).toLocation("DroppedPoint")
        val now = SystemClock.uptimeMillis()
        // Down and up at the same point, 50 ms apart, make a single tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle(1000)
        val select = dropPoint.findViewById<View>(R.id.drop_point_select_imageButton)
        // The select button enables only once a point has been dropped.
        awaitValue(failure = { "No point dropped" }) { select.takeIf { it.isEnabled } }
        select.performClick()

        val args = awaitValue(failure = { "No report form" }) { (activity.shownFragment() as? ReportFormView)?.arguments }
        val task = db.taskDao.getAll().single { it.title == "Check the bridge" }
        // The report form must receive the task's form id, the task's id and the dropped location.
        assertEquals(task.reportFormId, args.getRequiredScreenArgs(Screen.Args.REPORT_FORM_ID))
        assertEquals(task.id, args.getRequiredScreenArgs(Screen.Args.TASK_ID))
        assertEquals(dropped, args.getRequiredScreenArgsParcelable<Location>(Screen.Args.LOCATION))
    }
}
