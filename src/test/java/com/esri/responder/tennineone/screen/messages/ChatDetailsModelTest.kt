package com.esri.responder.tennineone.screen.messages

import android.app.Application
import android.os.Looper
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.SessionInfo
import com.esri.responder.tennineone.architecture.database.entity.common.PortalSelfInfo
import com.esri.responder.tennineone.architecture.database.entity.common.TeamInfo
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.dependencyInjection.responderAppModule
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.messages.chatDetails.ChatDetailsIntent.Action
import com.esri.responder.tennineone.screen.messages.chatDetails.ChatDetailsModel
import java.time.Instant
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A chat's details as the app resolves them from its Koin module: its teams and members, a member opened. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatDetailsModelTest {
    @After
    fun stop() = stopKoin()

    private fun runMainLooperUntil(done: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun participantsAreListedAndAMemberOpensItsDetails() {
        stopKoin()
        val koin = startKoin {
            androidContext(RuntimeEnvironment.getApplication())
            modules(responderAppModule)
        }.koin
        val db = koin.get<ResponderDatabaseMediator>()
        val t = Instant.ofEpochMilli(1_700_000_000_000)
        val members = listOf("ann", "alee", "bking").map { Member(it, it, "X", "$it X") }
        koin.get<ResponderSessionInfoRepository>().update(SessionInfo("ann", members[0], "http://127.0.0.1", "{}", PortalSelfInfo(emptyList())))
        db.missionDao.insertOrReplace(Mission("m1", "map", "owner", "Flood", "", "", t, t, emptySet(), emptySet(), 1))
        db.missionDao.update(db.missionDao.getById("m1")!!.copy(memberNames = members.map { it.userName }.toSet()))
        db.memberDao.deleteAllByMissionIdAndSave("m1", members)
        db.teamDao.insertOrReplace(Team("t1", "m1", "Alpha", "", setOf("bking")))

        @Suppress("UNCHECKED_CAST")
        val model = koin.get<MviModel<*, *>>(named(Screen.CHAT_DETAILS.name)) {
            parametersOf("m1", setOf("alee"), setOf(TeamInfo("t1", "Alpha", setOf("bking"))))
        } as ChatDetailsModel
        val actions = MutableSharedFlow<Action>(replay = 5)
        model.observeActions(actions)
        val state = { model.viewStateStream.value }
        assertEquals(listOf("Alpha"), state().teams.map { it.team.title })
        assertEquals(listOf("alee"), state().members.map { it.member.userName })

        actions.tryEmit(Action.ViewTeamMembers(state().teams.single().team))
        runMainLooperUntil { state().members.map { it.member.userName } == listOf("bking") }
        assertEquals(listOf("bking"), state().members.map { it.member.userName })

        actions.tryEmit(Action.ViewMemberDetails(state().members.single().member))
        var opened: Action? = null
        runMainLooperUntil { opened = state().transientAction.valueOrNull; opened != null }
        assertEquals("bking", (opened as Action.ViewMemberDetails).member.userName)
        model.parentJob.cancel()
    }
}
