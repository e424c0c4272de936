package com.esri.responder.tennineone.screen.report

import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.arcgis.OAuthManger
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.common.util.putScreenArgs
import com.esri.responder.tennineone.common.util.putScreenArgsParcelable
import com.esri.responder.tennineone.screen.report.reportForm.ReportFormView
import io.flic.flic2libandroid.Flic2Manager
import java.net.URL
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/**
 * The report form screen with the app's Koin module, signed in to the server replacement and the
 * sample mission fetched through the app's network mediator; the screen is hosted in a plain
 * activity of the app's theme, as MissionMapTest does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h4000dp")
class ReportFormTest {

    private lateinit var server: StubServer
    private lateinit var activity: AppCompatActivity
    private lateinit var missionId: String
    private val db get() = KoinInjector.koin().get<ResponderDatabaseMediator>()

    @Before
    fun setUp() {
        server = StubServer().start(0)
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
            network.getTasks(mission.id)
            network.getReports(mission.id, network.getReportForms(mission.id))
            mission.id
        }
        controller.start().resume().visible()
    }

    @After
    fun tearDown() = server.stop()

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    private fun showDamageReportForm(): View {
        val form = db.reportFormDao.getAllByMissionId(missionId).single { it.title == "Damage Report" }
        val args = Bundle().putScreenArgs(Screen.Args.MISSION_ID, missionId)
            .putScreenArgs(Screen.Args.REPORT_FORM_ID, form.id)
            .putScreenArgsParcelable(Screen.Args.LOCATION, Location(-122.68, 45.52))
        val screen = ReportFormView().apply { arguments = args }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, screen).commitNow()
        val list = screen.requireView().findViewById<RecyclerView>(R.id.report_form_report_questions_recyclerView)
        waitFor("the questions") { list.childCount == 8 }
        return screen.requireView()
    }

    /** The row of the question labelled [label] (required ones carry " *"). */
    private fun View.row(label: String): View {
        val list = findViewById<RecyclerView>(R.id.report_form_report_questions_recyclerView)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.report_question_label_textView)?.text?.removeSuffix(" *") == label }
    }

    private fun View.choices(label: String): List<CheckBox> {
        val box = row(label).findViewById<LinearLayout>(R.id.report_question_choices_layout)
        return (0 until box.childCount).map { box.getChildAt(it) as? CheckBox ?: box.getChildAt(it).findViewById(R.id.checkboxIconView_item_layout_checkBox) }
    }

    private fun reportsOnServer(): List<JSONObject> {
        val url = "${server.portalUrl.trimEnd('/')}/server/rest/services/Hosted/Reports/FeatureServer/0/query?where=1%3D1&outFields=*&f=json"
        val features = JSONObject(URL(url).readText()).getJSONArray("features")
        return (0 until features.length()).map { features.getJSONObject(it).getJSONObject("attributes") }
    }

    @Test
    fun aReportWithEveryQuestionTypeIsSent() {
        val before = reportsOnServer().size
        val form = showDamageReportForm()
        val submit = form.findViewById<Button>(R.id.report_form_submit_button)
        form.row("Place").findViewById<EditText>(R.id.report_question_text_editText).setText("Main Street 1")
        form.row("What happened").findViewById<EditText>(R.id.report_question_text_editText).setText("Water in the cellar")
        form.row("People affected").findViewById<EditText>(R.id.report_question_number_editText).setText("4")
        form.choices("Severity").single { it.text == "Major" }.isChecked = true
        form.choices("Needs").filter { it.text == "Water" || it.text == "Food" }.forEach { it.isChecked = true }
        form.row("Road").findViewById<Spinner>(R.id.report_question_dropdown_spinner).setSelection(3)
        form.row("Seen at").performClick()
        val dateDialog = ShadowDialog.getLatestDialog() as AlertDialog
        dateDialog.findViewById<DatePicker>(R.id.date_picker)!!.updateDate(2024, 4, 17)
        dateDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val timeDialog = ShadowDialog.getLatestDialog() as AlertDialog
        timeDialog.findViewById<TimePicker>(R.id.time_picker)!!.apply { hour = 9; minute = 30 }
        timeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(form.row("Seen at").findViewById<TextView>(R.id.report_question_date_time_textView).text == activity.getString(R.string.field_not_set))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(submit.isEnabled)
        submit.performClick()
        // The success dialog leaves the screen after 2 s through the app's coordinator, which this
        // host lacks: the clock stays put while the report travels.
        val end = System.currentTimeMillis() + 20_000
        while (reportsOnServer().size == before) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for the report on the server" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val sent = reportsOnServer().last()
        assertEquals("Main Street 1", sent.getString("place"))
        assertEquals("Water in the cellar", sent.getString("details"))
        assertEquals(4, sent.getInt("people"))
        assertEquals("major", sent.getString("severity"))
        // Multiple choice answers are stored by their labels (MultipleChoiceCheckedListener).
        assertEquals(setOf("Water", "Food"), sent.getString("needs").split(",").toSet())
        assertEquals("closed", sent.getString("road"))
        assertFalse(sent.isNull("seen_at"))
    }

    @Test
    fun anIncompleteOrInvalidReportIsRefused() {
        val before = reportsOnServer().size
        val form = showDamageReportForm()
        val submit = form.findViewById<Button>(R.id.report_form_submit_button)
        form.choices("Severity").first().isChecked = true
        // "Place" is required and still empty: the form cannot be sent.
        assertFalse(submit.isEnabled)
        form.row("Place").findViewById<EditText>(R.id.report_question_text_editText).setText("Main Street 1")
        assertTrue(submit.isEnabled)
        // The number question asks for an integer: the model refuses 2.5.
        form.row("People affected").findViewById<EditText>(R.id.report_question_number_editText).setText("2.5")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        submit.performClick()
        waitFor("the refusal") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(before, reportsOnServer().size)
    }
}
