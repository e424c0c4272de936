package com.esri.responder.tennineone.screen.messages

import android.app.Application
import android.os.Looper
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.SessionInfo
import com.esri.responder.tennineone.architecture.database.entity.common.PortalSelfInfo
import com.esri.responder.tennineone.architecture.database.entity.common.enums.MemberType
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.dependencyInjection.responderAppModule
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.messages.messageFeed.MessageFeedIntent.Action
import com.esri.responder.tennineone.screen.messages.messageFeed.MessageFeedModel
import java.time.Instant
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The mission's message feed as the app resolves it from its Koin module, on Robolectric's SQLite. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessageFeedModelTest {
    private lateinit var koin: Koin
    private lateinit var db: ResponderDatabaseMediator
    private val t = Instant.ofEpochMilli(1_700_000_000_000)

    @Before
    fun start() {
        stopKoin()
        koin = startKoin {
            androidContext(RuntimeEnvironment.getApplication())
            modules(responderAppModule)
        }.koin
        db = koin.get()
        val ann = Member("ann", "Ann", "X", "Ann X")
        koin.get<ResponderSessionInfoRepository>().update(SessionInfo("ann", ann, "http://127.0.0.1", "{}", PortalSelfInfo(emptyList())))
        db.missionDao.insertOrReplace(Mission("m1", "map", "owner", "Flood", "", "", t, t, emptySet(), emptySet(), 1))
    }

    @After
    fun stop() = stopKoin()

    private fun message(id: String, key: String, seconds: Long, unread: Boolean) = Message(
        id, "m1", "msg-$id", MemberType.RESPONDER, Message.MessageType.CHAT, "bob", setOf("ann"), emptySet(),
        t.plusSeconds(seconds), "hello $id", key, null, null, null, null, null, t, "bob", t, "bob", t, null,
        emptySet(), isUnread = unread
    )

    private fun runMainLooperUntil(done: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun conversationsAreListedNewestFirstWithUnreadStateAndMarkedRead() {
        db.messageDao.insertOrReplace(listOf(message("1", "ann,bob|", 10, true), message("2", "ann,bob|", 20, false),
            message("3", "ann,cy|", 30, false)))
        @Suppress("UNCHECKED_CAST")
        val model = koin.get<MviModel<*, *>>(named(Screen.MISSION_MESSAGES.name)) { parametersOf("m1") } as MessageFeedModel
        val actions = MutableSharedFlow<Action>(replay = 5)
        model.observeActions(actions)

        runMainLooperUntil { model.viewStateStream.value.messages.size == 2 }
        val state = model.viewStateStream.value
        assertEquals("Flood", state.missionTitle)
        assertEquals(listOf("3" to false, "2" to true), state.messages.map { it.id to it.isUnread })
        assertEquals(true, state.showMarkAllAsRead)

        actions.tryEmit(Action.MarkAllAsRead)
        runMainLooperUntil { !model.viewStateStream.value.showMarkAllAsRead }
        assertEquals(emptyList<String>(), db.messageDao.getAllByMissionId("m1").filter { it.isUnread }.map { it.id })

        actions.tryEmit(Action.ViewMessage(state.messages[1]))
        var opened: Message? = null
        runMainLooperUntil { opened = model.viewStateStream.value.showMessageDetails.valueOrNull; opened != null }
        assertEquals("ann,bob|", opened?.chatConversationKey)

        actions.tryEmit(Action.CreateNewChatConversation)
        var newChatMission: String? = null
        runMainLooperUntil { newChatMission = model.viewStateStream.value.showCreateChatMessage.valueOrNull; newChatMission != null }
        assertEquals("m1", newChatMission)
    }
}
