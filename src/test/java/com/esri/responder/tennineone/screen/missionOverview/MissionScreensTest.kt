package com.esri.responder.tennineone.screen.missionOverview

import android.app.Activity
import android.os.Looper
import androidx.room.Room
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.database.FileRepo
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState
import com.esri.responder.tennineone.architecture.database.impl.room.AppDatabase
import com.esri.responder.tennineone.architecture.database.impl.room.ResponderDatabaseMediatorImpl
import com.esri.responder.tennineone.architecture.database.impl.room.ResponderSessionInfoRepositoryImpl
import com.esri.responder.tennineone.architecture.database.impl.room.SessionDatabase
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.network.arcgis.impl.OAuthMangerImpl
import com.esri.responder.tennineone.architecture.network.arcgis.impl.PortalNetworkImpl
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.network.missionServer.AggregateServerMediator
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.architecture.network.responderNetwork.impl.ResponderFileTransferImpl
import com.esri.responder.tennineone.architecture.network.responderNetwork.impl.ResponderNetworkImpl
import com.esri.responder.tennineone.screen.missionList.MissionListIntent
import com.esri.responder.tennineone.screen.missionList.MissionListModel
import com.esri.responder.tennineone.screen.missionOverview.details.MissionDetailsIntent
import com.esri.responder.tennineone.screen.missionOverview.details.MissionDetailsModel
import com.esri.responder.tennineone.screen.missionOverview.mapAreas.MapAreasIntent
import com.esri.responder.tennineone.screen.missionOverview.mapAreas.MapAreasModel
import com.esri.responder.tennineone.screen.missionOverview.memberDetails.MemberDetailsIntent
import com.esri.responder.tennineone.screen.missionOverview.memberDetails.MemberDetailsModel
import com.esri.responder.tennineone.screen.missionOverview.membersAndTeams.MembersAndTeamsIntent
import com.esri.responder.tennineone.screen.missionOverview.membersAndTeams.MembersAndTeamsModel
import com.esri.responder.tennineone.screen.missionOverview.missionMaterials.MaterialsIntent
import com.esri.responder.tennineone.screen.missionOverview.missionMaterials.MaterialsModel
import com.esri.responder.tennineone.screen.teamsAndMembers.TeamsAndMembersSelectIntent
import com.esri.responder.tennineone.screen.teamsAndMembers.TeamsAndMembersSelectModel
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * The mission list and the mission overview's models as the app's Koin module builds them, on the
 * real database, portal and mission server clients, against the server replacement.
 */
@RunWith(RobolectricTestRunner::class)
class MissionScreensTest {

    private lateinit var server: StubServer
    private lateinit var db: ResponderDatabaseMediator
    private lateinit var sessions: ResponderSessionInfoRepository
    private lateinit var files: ResponderFileTransferMediator
    private lateinit var network: ResponderNetworkMediator
    private val koin get() = KoinInjector.koin()

    @Before
    fun setUp() {
        server = StubServer().start()
        val context = RuntimeEnvironment.getApplication()
        db = ResponderDatabaseMediatorImpl(Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build())
        sessions = ResponderSessionInfoRepositoryImpl(Room.inMemoryDatabaseBuilder(context, SessionDatabase::class.java).allowMainThreadQueries().build())
        files = ResponderFileTransferImpl(db, FileRepo(context))
        // No mission server connection in these tests (the aggregate server is not in the build
        // yet): nobody's presence is known.
        val presence = MutableStateFlow(emptySet<MemberPresence>())
        val aggregateServer = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AggregateServerMediator::class.java)) { _, method, _ ->
            if (method.name == "getMissionMemberPresence") presence else throw UnsupportedOperationException(method.name)
        } as AggregateServerMediator
        val network = ResponderNetworkImpl(db, PortalNetworkImpl(db, files), lazy { aggregateServer })
        this.network = network
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The app's own Koin (started by its Application), with in-memory databases and the
        // signed-in activity
        loadKoinModules(module(override = true) {
            single { activity as Activity }
            single { db }
            single { sessions }
            single { files }
            single<ResponderNetworkMediator> { network }
        })
        val signedIn = CompletableFuture<Result<Unit>>()
        runBlocking(Dispatchers.IO) {
            OAuthMangerImpl(activity, sessions, db).loadPortal(server.portalUrl,
                { signedIn.complete(Result.success(Unit)) }, { signedIn.complete(Result.failure(it)) })
        }
        signedIn.get(30, TimeUnit.SECONDS).getOrThrow()
    }

    @After
    fun tearDown() = server.stop()

    /** A screen's model and intent from Koin, the model observing the intent as the view joins them. */
    private inline fun <reified VS : MviModel.ViewState, reified A : MviIntent.Action> screen(
        screen: Screen, vararg parameters: Any?
    ): Pair<MviModel<VS, A>, MviIntent<A>> {
        val model = koin.get<MviModel<VS, A>>(named(screen.name)) { parametersOf(*parameters) }
        val intent = koin.get<MviIntent<A>>(named(screen.name))
        model.observeActions(intent.intentActionStream)
        return model to intent
    }

    /** Sends the action once the model listens, as the view does; models that listen on the main thread get it run. */
    private fun <A : MviIntent.Action> MviIntent<A>.perform(action: A) {
        val sent = GlobalScope.launch {
            intentActionStream.subscriptionCount.first { it > 0 }
            intentActionStream.emit(action)
        }
        val end = System.currentTimeMillis() + 30_000
        while (!sent.isCompleted && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("$action not taken", sent.isCompleted)
    }

    /** The first state that gives a value, waiting for the model's coroutines (main ones included). */
    private fun <VS : MviModel.ViewState, T : Any> MviModel<VS, *>.await(read: (VS) -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            read(viewStateStream.value)?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("No such state: ${viewStateStream.value}")
    }

    /** Opens the sample mission from the list, as the user does: it becomes the session's mission. */
    private fun openFlood(): String {
        val (model, intent) = screen<MissionListModel.ViewState, MissionListIntent.Action>(Screen.MISSION_LIST)
        val flood = model.await { state -> state.missions.firstOrNull { it.title == "Flood" } }
        intent.perform(MissionListIntent.Action.ViewMission(flood))
        assertEquals(flood, model.await { it.viewMission.valueOrNull })
        model.parentJob.cancel()
        return flood.id
    }

    @Test
    fun theListShowsTheMissionsAndOpeningOneMakesItTheSessionsMission() {
        val missionId = openFlood()
        assertEquals(missionId, sessions.sessionInfo!!.currentMissionId)
        assertTrue(sessions.sessionInfo!!.lastLoginTime(missionId) != null)
    }

    @Test
    fun theOverviewHasFourTabsAndTheDetailsShowTheMission() {
        val missionId = openFlood()
        val (container, _) = screen<MissionOverviewContainerModel.ViewState, MissionOverViewContainerIntent.Action>(Screen.MISSION_OVERVIEW, missionId)
        assertEquals(4, container.viewStateStream.value.tabs.size)
        val (details, _) = screen<MissionDetailsModel.ViewState, MissionDetailsIntent.Action>(Screen.MISSION_DETAILS, missionId)
        assertEquals("cmorgan", details.await { it.mission.owner })
    }

    @Test
    fun membersAndTeamsListBothAndATeamTapShowsOnlyItsMembers() {
        val missionId = openFlood()
        val (model, intent) = screen<MembersAndTeamsModel.ViewState, MembersAndTeamsIntent.Action>(Screen.MISSION_MEMBERS_AND_TEAMS, missionId, null)
        val alpha = model.await { state -> state.teams.firstOrNull { it.title == "Alpha" }?.takeIf { state.memberStates.size == 4 } }
        intent.perform(MembersAndTeamsIntent.Action.ShowTeamDetails(alpha))
        assertEquals(setOf("alovelace", "alee"), model.await { state ->
            state.memberStates.map { it.member.userName }.toSet().takeIf { state.isFilteredBySingleTeam }
        })
        val alee = model.viewStateStream.value.memberStates.single { it.member.userName == "alee" }.member
        intent.perform(MembersAndTeamsIntent.Action.ShowMemberDetails(alee))
        assertEquals(alee, model.await { it.showMemberDetails.valueOrNull })
    }

    @Test
    fun memberDetailsHandTheMemberToTheChatAndTheMap() {
        val missionId = openFlood()
        runBlocking(Dispatchers.IO) { network.getMissionMembers(missionId) }
        val (model, intent) = screen<MemberDetailsModel.ViewState, MemberDetailsIntent.Action>(Screen.MEMBER_DETAILS, missionId, "alee")
        intent.perform(MemberDetailsIntent.Action.ChatMember)
        assertEquals("alee", model.await { it.actionMemberChat.valueOrNull }.userName)
        intent.perform(MemberDetailsIntent.Action.ViewMemberMapLocation)
        assertEquals("alee", model.await { it.actionMemberLocation.valueOrNull }.first.userName)
    }

    @Test
    fun aMaterialDownloadsAndItsFileOpens() {
        openFlood()
        val (model, intent) = screen<MaterialsModel.ViewState, MaterialsIntent.Action>(Screen.MISSION_MATERIALS)
        val shelters = model.await { state -> state.items.firstOrNull { it.material.title == "Shelters" } }.material
        intent.perform(MaterialsIntent.Action.Download(shelters))
        model.await { state -> state.items.single { it.material == shelters }.downloadState as? DownloadState.DOWNLOADED }
        intent.perform(MaterialsIntent.Action.ViewFile(shelters))
        assertTrue(File(model.await { it.viewFile.valueOrNull }).length() > 0)
    }

    @Test
    fun mapAreasListTheMapsAndAnAreaDownloadsBecomesCurrentAndOpens() {
        openFlood()
        val (model, intent) = screen<MapAreasModel.ViewState, MapAreasIntent.Action>(Screen.MISSION_MAP_AREAS)
        val riverside = model.await { state ->
            state.mapItems.filterIsInstance<MapAreasModel.ViewState.MapItem.OfflineMap>().firstOrNull()
                ?.takeIf { state.mapItems.any { it is MapAreasModel.ViewState.MapItem.OnlineMap } }
        }.offlineMapArea
        assertEquals("Riverside", riverside.title)
        intent.perform(MapAreasIntent.Action.Download(riverside))
        model.await { files.mapAreaFileDownloader.downloadState(riverside).value as? DownloadState.DOWNLOADED }
        intent.perform(MapAreasIntent.Action.MakeMapAreaCurrent(riverside))
        model.await { state -> state.mapItems.firstOrNull { it.isCurrentMap() } as? MapAreasModel.ViewState.MapItem.OfflineMap }
        assertEquals(riverside.id, sessions.sessionInfo!!.currentOfflineMapAreaId)
        intent.perform(MapAreasIntent.Action.ViewMapArea(riverside))
        assertEquals(riverside, model.await { it.viewOfflineMapAreaTransientAction?.valueOrNull })
    }

    @Test
    fun theTeamsAndMembersSelectionHandsThePickedTeamBack() {
        val missionId = openFlood()
        runBlocking(Dispatchers.IO) { network.getMissionTeams(missionId) }
        val (model, intent) = screen<TeamsAndMembersSelectModel.ViewState, TeamsAndMembersSelectIntent.Action>(
            Screen.TEAMS_AND_MEMBERS_SELECT, missionId, emptySet<Any>(), emptySet<String>()
        )
        val alpha = db.teamDao.getAllByMissionId(missionId).single { it.title == "Alpha" }
        intent.perform(TeamsAndMembersSelectIntent.Action.SelectTeam(alpha))
        model.await { state -> state.transientAction.valueOrNull as? TeamsAndMembersSelectIntent.Action.SelectTeam }
        intent.perform(TeamsAndMembersSelectIntent.Action.Done())
        val done = model.await { it.transientAction.valueOrNull as? TeamsAndMembersSelectIntent.Action.Done }
        assertEquals(listOf(alpha), done.selectedTeams)
    }
}
