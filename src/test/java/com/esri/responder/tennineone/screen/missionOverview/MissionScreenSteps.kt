package com.esri.responder.tennineone.screen.missionOverview

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.backgroundService.ResponderService
import com.esri.responder.tennineone.architecture.network.missionServer.AggregateServerMediator
import com.esri.responder.tennineone.architecture.network.missionServer.AggregateServerMediator.ServerStatus
import com.esri.responder.tennineone.architecture.network.missionServer.impl.AggregateServer
import com.esri.responder.tennineone.awaitScreen
import com.esri.responder.tennineone.awaitValue
import com.esri.responder.tennineone.descendants
import com.esri.responder.tennineone.screen.syncstatus.complete.SyncCompleteView
import com.esri.responder.tennineone.selectOverviewTab
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPopupMenu

// Steps the overview and message tests take through the app's views, beside AppStart.kt's.

private var service: Pair<Application, ServiceController<ResponderService>>? = null
private var startId = 0

/** Runs the app's main looper and the commands sent to its background service (Robolectric starts no service itself) until read gives a value. */
fun <T : Any> awaitApp(failure: () -> String = { "No value" }, read: () -> T?): T = awaitValue(failure = failure) {
    val app = RuntimeEnvironment.getApplication()
    generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
        val controller = service?.takeIf { it.first === app }?.second
            ?: Robolectric.buildService(ResponderService::class.java, intent).create().also { service = app to it }
        controller.withIntent(intent).startCommand(0, ++startId)
    }
    read()
}

/** The shown text views with this id under this view. */
fun View.shownTexts(id: Int): List<String> =
    descendants { it.id == id && it.isShown }.map { (it as TextView).text.toString() }

/** The row of list [listId] under this view that holds a text view showing [text], if it shows. */
fun View.row(listId: Int, text: String): View? =
    descendants { it.id == listId }.firstOrNull()?.let { list ->
        (list as RecyclerView).descendants { (it as? TextView)?.text?.toString() == text && it.isShown }.firstOrNull()
            ?.let { list.findContainingItemView(it) }
    }

/** Taps this overflow button and picks [label] from the menu it shows. */
fun View.choose(label: String) {
    performClick()
    val popup = ShadowPopupMenu.getLatestPopupMenu()
    val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == label }
    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Pulls this list down, as the refresh gesture does. */
fun SwipeRefreshLayout.pull() {
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    (listener.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * FileProvider keeps each authority's roots in a static cache: forget those of an earlier test,
 * whose app had other directories.
 */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/** The mission the app is connected to through the mission server, once it is. */
fun awaitMissionServer(): Mission = awaitApp(failure = { "Not on the mission server" }) {
    (KoinInjector.koin().get<AggregateServerMediator>().serverStatus.value as? ServerStatus.ResponderServer)?.mission
}

/** Waits until the app has lost its mission connection, e.g. to a stopped server. */
fun awaitDisconnected() = awaitApp(failure = { "Still connected" }) {
    KoinInjector.koin().get<AggregateServerMediator>().serverStatus.value.takeIf { it == ServerStatus.Disconnected }
}

/**
 * Closes the mission connection the background service holds, so that its trackers leave no
 * process-wide state to the next test.
 */
fun closeMissionConnection() = KoinInjector.koin().get<AggregateServer>().disconnect()

/** From the mission overview, opens the chat with the member [name] from the members and teams tab. */
fun NavigationHostActivity.openChatWith(name: String) {
    selectOverviewTab(1)
    awaitValue { findViewById<View>(android.R.id.content).row(R.id.members_and_teams_recyclerView, name) }
        .findViewById<View>(R.id.mission_member_item_overflow_button).choose(getString(R.string.chat))
    awaitScreen { it == "chatConversationView" }
}

/** Types [text] in the shown conversation and sends it. */
fun NavigationHostActivity.sendChat(text: String) {
    findViewById<EditText>(R.id.chat_send_message_editText).setText(text)
    // Clicks are debounced: time moves on first.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    awaitValue { findViewById<View>(R.id.chat_send_message_send_button).takeIf { it.isEnabled } }.performClick()
}

/** The counts the sync-complete dialog gives, once it shows them. */
fun NavigationHostActivity.syncCompleteCounts(): String = awaitApp(failure = { "No sync-complete dialog" }) {
    supportFragmentManager.fragments.filterIsInstance<SyncCompleteView>().singleOrNull()?.dialog
        ?.findViewById<TextView>(android.R.id.message)?.text?.toString()?.takeIf { it.isNotEmpty() }
}
