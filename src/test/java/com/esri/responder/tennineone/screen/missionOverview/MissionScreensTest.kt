/*
 * Robolectric tests that start the app against a fresh stub server, sign in, and drive the mission
 * list and the Flood mission's overview through its views. Each test follows the same order: setup
 * clears FileProvider's cached roots, signs in, then launches the activity, and teardown closes
 * the mission connection and stops the server. The helpers text and row poll until a view appears,
 * so no test relies on fixed delays. Results are checked in the views and also in the database and
 * session repository, fetched from Koin. Some tests control the server directly, holding a
 * response with a latch or stopping it, to reach the cancel and failure paths.
 */
package com.esri.responder.tennineone.screen.missionOverview

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.esri.responder.tennineone.architecture.database.entity.common.enums.MemberType
import com.esri.responder.tennineone.architecture.database.entity.common.enums.PresenceStatus
import com.esri.responder.tennineone.architecture.database.entity.mission.LocationTrack
import com.esri.responder.tennineone.architecture.network.arcgis.createPresenceStatusMessage
import com.esri.responder.tennineone.architecture.network.arcgis.toJson
import com.esri.responder.tennineone.architecture.network.arcgis.toServerMessage
import com.esri.responder.tennineone.architecture.network.missionServer.SecondClient
import java.time.Instant
import com.esri.responder.tennineone.awaitScreen
import com.esri.responder.tennineone.awaitValue
import com.esri.responder.tennineone.clickRow
import com.esri.responder.tennineone.descendants
import com.esri.responder.tennineone.common.util.getOptionalScreenArgs
import com.esri.responder.tennineone.launchApp
import com.esri.responder.tennineone.screen.missionMap.MissionMapContainerView
import com.esri.responder.tennineone.openMission
import com.esri.responder.tennineone.openMissionMap
import com.esri.responder.tennineone.selectOverviewTab
import com.esri.responder.tennineone.shownFragment
import com.esri.responder.tennineone.signInTo
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.util.concurrent.CountDownLatch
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/**
 * From the app's start, signed in to the server replacement: the mission list, the sample
 * mission's overview and each of its tabs, driven through the app's views.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class MissionScreensTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own server, which stop()
     * shuts down.
     */
    private val server = StubServer().start(0)
    private lateinit var app: NavigationHostActivity
    /**
     * This is looked up through Koin on each use rather than stored, so it always reads the
     * mediator of the app that is running at that moment.
     */
    private val db get() = KoinInjector.koin().get<ResponderDatabaseMediator>()
    private val content: View get() = app.findViewById(android.R.id.content)

    @Before
    fun start() {
        // This must run before launchApp. Otherwise the new app could resolve shared files against
        // roots cached by an earlier test.
        forgetFileProviderRoots()
        signInTo(server)
        // Signing in comes first, so the activity starts already signed in and opens on the
        // mission list.
        app = launchApp().get()
    }

    @After
    fun stop() {
        // This runs after every test, including failed ones, so no mission connection carries over
        // to the next test.
        closeMissionConnection()
        server.stop()
    }

    /**
     * Empty texts are skipped, so a view that is shown but not yet bound does not satisfy the
     * wait.
     */
    private fun text(id: Int) = awaitValue { content.shownTexts(id).firstOrNull { it.isNotEmpty() } }

    /**
     * The failure message names the missing row text, so a timeout shows which row never appeared.
     */
    private fun row(listId: Int, text: String) = awaitValue(failure = { "No row $text" }) { content.row(listId, text) }

    @Test
    fun theListRefreshesFromThePortalAndOpensAMissionAsTheSessionsMission() {
        // Waiting for the row first means the list was filled from the server before the database
        // is emptied.
        row(R.id.mission_list_recyclerView, "Flood")
        db.missionDao.deleteAll()
        // The row disappearing shows that the list follows the database. The refresh below must
        // therefore fetch Flood again from the server.
        awaitValue { true.takeIf { content.row(R.id.mission_list_recyclerView, "Flood") == null } }

        app.findViewById<SwipeRefreshLayout>(R.id.mission_list_swipeRefreshLayout).pull()
        app.openMission("Flood")
        // Flood is read after the refresh, so its id is the one the refetch stored, not the
        // deleted one.
        val flood = db.missionDao.getAll().single { it.title == "Flood" }
        assertEquals(flood.id, KoinInjector.koin().get<ResponderSessionInfoRepository>().sessionInfo!!.currentMissionId)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theListAndTheOverviewShowTheMissionsThumbnailAndTheDetailsTab() {
        // The server's mission.png is a plain blue square.
        val serversThumbnail = { id: Int ->
            awaitValue(failure = { "No thumbnail" }) {
                // Each image view with this id is sampled at pixel (8, 8). Views whose drawable is
                // not a bitmap give null, so the wait lasts until one shows the server's colour.
                content.descendants { it.id == id }.map { ((it as ImageView).drawable as? BitmapDrawable)?.bitmap?.getPixel(8, 8) }
                    .firstOrNull { it == 0xFF1565C0.toInt() }
            }
        }
        serversThumbnail(R.id.mission_list_item_thumbnail_imageView)
        app.openMission("Flood")
        // The overview has four tabs. The tests use indices 1, 2 and 3 for members and teams,
        // materials, and map areas.
        assertEquals(4, app.findViewById<TabLayout>(R.id.mission_overview_tabLayout).tabCount)
        assertEquals("cmorgan", text(R.id.missions_details_info_owner_textView))
        serversThumbnail(R.id.missions_details_map_imageView)
    }

    @Test
    fun aTeamTapShowsOnlyItsMembers() {
        app.openMission("Flood")
        app.selectOverviewTab(1)
        // All four member titles must show before the tap. Otherwise the later count of 2 could
        // come from a list that is still loading instead of from the team filter.
        awaitValue { content.shownTexts(R.id.mission_member_item_title_textView).takeIf { it.size == 4 } }
        app.clickRow(R.id.members_and_teams_recyclerView, "Alpha")
        assertEquals(setOf("Ada Lovelace", "Ann Lee"),
            awaitValue { content.shownTexts(R.id.mission_member_item_title_textView).toSet().takeIf { it.size == 2 } })
    }

    @Test
    fun aMembersDetailsOpenAChatWithThem() {
        app.openMission("Flood")
        app.selectOverviewTab(1)
        app.clickRow(R.id.members_and_teams_recyclerView, "Ann Lee")
        app.awaitScreen { it == "memberDetailsView" }
        assertEquals("alee", text(R.id.mission_member_userName_value_textView))

        // The details screen reuses the list item's overflow button id, so the choose helper
        // applies to it as well.
        app.findViewById<View>(R.id.mission_member_item_overflow_button).choose(app.getString(R.string.chat))
        app.awaitScreen { it == "chatConversationView" }
        assertEquals("Ann Lee", text(R.id.chat_conversation_toolbar_title_textView))
    }

    @Test
    fun aMemberWithALocationIsShownOnTheMapFromTheirDetails() {
        app.openMission("Flood")
        val missionId = db.missionDao.getAll().single().id
        // The second client's messages would reach no one unless the app is already on the mission
        // server.
        awaitMissionServer()
        // alee is on the mission and reports where they are
        val layers = db.missionArcGISDataDao.getById(missionId)!!.featureLayerInfo
        // The second client speaks as alee. It sends a presence of available, then a five-minute
        // location track at longitude -122.4, latitude 37.8, each addressed to the feature service
        // URL of its layer.
        with(SecondClient(server, missionId).socket) {
            send(createPresenceStatusMessage(missionId, "alee", PresenceStatus.AVAILABLE, layers.presence.featureServiceUrl).toJson())
            send(LocationTrack("alee-track", missionId, "alee", MemberType.RESPONDER, Instant.now(), Instant.now().plusSeconds(300),
                Location(-122.4, 37.8), 0.0, 0.0, 5.0, 5.0, 80).toServerMessage(layers.tracks.featureServiceUrl).toJson())
        }
        app.selectOverviewTab(1)
        app.clickRow(R.id.members_and_teams_recyclerView, "Ann Lee")
        app.awaitScreen { it == "memberDetailsView" }
        // awaitApp is used instead of awaitValue so that the background service's commands keep
        // running while the location text waits to leave "unknown".
        awaitApp { true.takeIf { text(R.id.mission_member_location_value_textView) != app.getString(R.string.unknown) } }

        app.findViewById<View>(R.id.mission_member_item_overflow_button).choose(app.getString(R.string.show_on_map))
        app.awaitScreen { it == "missionMapScreen" }
        // The map screen gets the member through its arguments, and this checks that it is alee.
        assertEquals("alee", app.shownFragment().arguments.getOptionalScreenArgs(Screen.Args.MEMBER_USERNAME))
        // The map shows alee where they are, and opens there.
        val mapView = (app.shownFragment() as MissionMapContainerView).sharedMapViews.sharedMap.mapView
        // The viewpoint centre is projected to WGS84. The wait ends only when its longitude is
        // west of -100, so a viewpoint still elsewhere does not count.
        val centre = awaitApp {
            mapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY)?.targetGeometry?.extent?.center
                ?.let { GeometryEngine.project(it, SpatialReferences.getWgs84()) as Point }?.takeIf { it.x < -100 }
        }
        // These are the coordinates alee sent, allowing a tolerance of 1e-6 for the projection
        // round trip.
        assertEquals(-122.4, centre.x, 1e-6)
        assertEquals(37.8, centre.y, 1e-6)
    }

    @Test
    fun aMaterialDownloadsAndOpensInAViewer() {
        app.openMission("Flood")
        app.selectOverviewTab(2)
        row(R.id.materials_recyclerView, "Shelters").findViewById<View>(R.id.mission_resource_item_overflow_button)
            .choose(app.getString(R.string.download_file))

        // Once on the device, the row opens the file in a viewer app.
        awaitValue { content.row(R.id.materials_recyclerView, "Shelters")?.takeIf { it.hasOnClickListeners() } }.performClick()
        // This drains every activity started so far and skips those that are not ACTION_VIEW, such
        // as any internal navigation.
        val viewer = awaitValue {
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
        }
        // The download is stored under cacheDir/files, using the last path segment of the viewer's
        // URI as its name, and it must not be empty.
        assertTrue(File(app.cacheDir, "files/${viewer.data!!.lastPathSegment}").length() > 0)
        assertEquals("text/csv", viewer.type)
    }

    @Test
    fun theOnlineMapOpensFromTheMapAreas() {
        app.openMission("Flood")
        app.openMissionMap()
        // Opening from the map areas with no area chosen leaves the offline area argument unset.
        assertEquals(null, app.shownFragment().arguments.getOptionalScreenArgs(Screen.Args.OFFLINE_MAP_AREA_ID))
    }

    @Test
    fun anOfflineAreaDownloadsBecomesCurrentAndOpensItsMap() {
        app.openMission("Flood")
        app.selectOverviewTab(3)
        // This waits for the area to appear in the database, because its id is needed for the held
        // server path and the file name.
        val riverside = awaitValue { db.mapAreaDao.getAllByMissionId(db.missionDao.getAll().single().id).singleOrNull { it.title == "Riverside" } }

        // A download cancelled while the server still holds the area's data leaves it available, and no file.
        val data = CountDownLatch(1).also { server.held["/items/${riverside.id}/data"] = it }
        // The server holds back the data request on the latch, so the download stops partway and
        // can be cancelled.
        row(R.id.map_areas_recyclerView, "Riverside").findViewById<View>(R.id.map_areas_offline_overflow_button)
            .choose(app.getString(R.string.download_area))
        // At 50% the downloading layout is tapped, which is how a download in progress is
        // cancelled.
        awaitValue { content.row(R.id.map_areas_recyclerView, "Riverside")?.takeIf { "50%" in it.shownTexts(R.id.map_areas_offline_download_percentage_textView) } }
            .findViewById<View>(R.id.map_areas_offline_downloading_layout).performClick()
        // Both conditions must hold: the row is back to available, and the last section is
        // "available for download".
        awaitValue { true.takeIf { content.row(R.id.map_areas_recyclerView, "Riverside")?.shownTexts(R.id.map_areas_offline_download_status_textView) == listOf(app.getString(R.string.available)) &&
            content.shownTexts(R.id.section_title_name_textView).last() == app.getString(R.string.available_for_download) } }
        // No partial file may remain for the area after the cancel.
        assertFalse(File(app.cacheDir, "files/${riverside.id}_mapArea_file").exists())
        // Releasing the latch lets the held request finish, so the second download below can
        // complete.
        data.countDown()

        row(R.id.map_areas_recyclerView, "Riverside").findViewById<View>(R.id.map_areas_offline_overflow_button)
            .choose(app.getString(R.string.download_area))
        // Once on the device, the area can become the current map, and its row opens the area's map.
        awaitValue { content.row(R.id.map_areas_recyclerView, "Riverside")?.takeIf { it.hasOnClickListeners() } }
            .findViewById<View>(R.id.map_areas_offline_overflow_button).choose(app.getString(R.string.make_current))
        // After make current, Riverside is the only area title shown and heads the "current map"
        // section, which is the first section.
        awaitValue { true.takeIf { content.shownTexts(R.id.map_areas_offline_title_textView) == listOf("Riverside") &&
            content.shownTexts(R.id.section_title_name_textView).first() == app.getString(R.string.current_map) } }
        // The session records the area as current, not only the view.
        assertEquals(riverside.id, KoinInjector.koin().get<ResponderSessionInfoRepository>().sessionInfo!!.currentOfflineMapAreaId)

        // The row opens the map only once the area is on the device, which the click-listener wait
        // above ensured.
        content.row(R.id.map_areas_recyclerView, "Riverside")!!.performClick()
        app.awaitScreen { it == "missionMapScreen" }
        assertEquals(riverside.id, app.shownFragment().arguments.getOptionalScreenArgs(Screen.Args.OFFLINE_MAP_AREA_ID))
        // The map is the area's package: the mission's layers over the area of interest.
        val map = awaitValue { (app.shownFragment() as MissionMapContainerView).sharedMapViews.sharedMap.mapView.map }
        // The layer names must come in this exact order, so any change in layer order fails the
        // test.
        assertEquals(listOf("Tasks", "Damage Report", "Help Needed", "Last known location"), map.operationalLayers.map { it.name })
        assertEquals(-0.15, map.initialViewpoint.targetGeometry.extent.xMin, 1e-9)
        // A failed package load would show this toast even if the checks above passed.
        assertFalse(ShadowToast.showedToast(app.getString(R.string.mission_map_load_error_message)))
    }

    @Test
    fun anOfflineAreaDownloadThatFailsShowsItsError() {
        app.openMission("Flood")
        app.selectOverviewTab(3)
        // The row is found while the server is still up, because once it stops the list could not
        // load.
        val riverside = row(R.id.map_areas_recyclerView, "Riverside")
        server.stop()
        riverside.findViewById<View>(R.id.map_areas_offline_overflow_button).choose(app.getString(R.string.download_area))

        // With the server gone, the download fails and the row shows the download warning text.
        assertEquals(app.getString(R.string.eaf_failed_to_download), text(R.id.map_areas_offline_download_warning_textView))
    }
}
