package com.esri.responder.tennineone.screen.task

import android.os.Bundle
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.architecture.network.arcgis.OAuthManger
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.common.util.putScreenArgs
import com.esri.responder.tennineone.screen.task.taskList.TaskListIntent
import com.esri.responder.tennineone.screen.task.taskList.TaskListModel
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * The task list from the app's Koin module, signed in to the server replacement, as ReportFormTest
 * sets things up: it shows the sample mission's tasks.
 */
@RunWith(RobolectricTestRunner::class)
class TaskListTest {

    private val server = StubServer().start(0)

    @After
    fun tearDown() = server.stop()

    @Test
    fun showsTheMissionsTasks() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        val activity = controller.get()
        activity.setTheme(R.style.AppTheme)
        controller.create()
        KoinInjector.setKoinActivityContext(activity)
        val signedIn = CompletableFuture<Result<Unit>>()
        runBlocking(Dispatchers.IO) {
            KoinInjector.koin().get<OAuthManger>().loadPortal(server.portalUrl,
                { signedIn.complete(Result.success(Unit)) }, { signedIn.complete(Result.failure(it)) })
        }
        signedIn.get(30, TimeUnit.SECONDS).getOrThrow()
        val network = KoinInjector.koin().get<ResponderNetworkMediator>()
        val missionId = runBlocking(Dispatchers.IO) {
            network.getMissions().single { it.title == "Flood" }.id.also { network.getMission(it) }
        }
        controller.start().resume().visible()

        val screen = KoinInjector.koin().get<MviFragment<TaskListModel.ViewState, TaskListIntent.Action>>(
            named(Screen.TASK_LIST.name)) { parametersOf(Bundle().putScreenArgs(Screen.Args.MISSION_ID, missionId)) }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, screen).commitNow()
        val list = screen.requireView().findViewById<LinearLayout>(R.id.task_list_linearLayout)
        val end = System.currentTimeMillis() + 20_000
        while (list.childCount == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }

        val tasks = KoinInjector.koin().get<ResponderDatabaseMediator>().taskDao.getAllByMissionId(missionId)
        assertTrue(tasks.isNotEmpty())
        val shown = (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.task_list_item_title_textView).text.toString()
        }
        assertEquals(tasks.map { it.title ?: "Task" }.sorted(), shown.sorted())
    }
}
