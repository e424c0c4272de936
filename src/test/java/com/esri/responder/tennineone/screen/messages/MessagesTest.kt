/*
 * Drives the mission's message feed and chat screens end to end against a local stub server. start
 * signs in, launches the app, opens the "Flood" mission and waits for its server connection, and
 * stop closes that connection before stopping the server, so every test begins connected and
 * online. A second participant is played through SecondClient extensions that push server-message
 * JSON over that client's socket: say adds a chat in the alovelace–alee conversation, and withdraw
 * resends a stored chat with its stale time set to now. Assertions read the app's views, the Room
 * message DAO's isMessageStoredOnServer flag, and frames the second client receives.
 */
package com.esri.responder.tennineone.screen.messages

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.common.enums.MemberType
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.arcgis.fromLayerObjectIdToObjectId
import com.esri.responder.tennineone.architecture.network.arcgis.toJson
import com.esri.responder.tennineone.architecture.network.arcgis.toServerMessage
import com.esri.responder.tennineone.architecture.network.missionServer.SecondClient
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.Operation
import com.esri.responder.tennineone.awaitScreen
import com.esri.responder.tennineone.awaitValue
import com.esri.responder.tennineone.clickRow
import com.esri.responder.tennineone.descendants
import com.esri.responder.tennineone.common.util.getConversationKey
import com.esri.responder.tennineone.launchApp
import com.esri.responder.tennineone.openMission
import com.esri.responder.tennineone.openMissionMap
import com.esri.responder.tennineone.screen.missionOverview.awaitApp
import com.esri.responder.tennineone.screen.missionOverview.awaitDisconnected
import com.esri.responder.tennineone.screen.missionOverview.awaitMissionServer
import com.esri.responder.tennineone.screen.missionOverview.closeMissionConnection
import com.esri.responder.tennineone.screen.missionOverview.openChatWith
import com.esri.responder.tennineone.screen.missionOverview.sendChat
import com.esri.responder.tennineone.screen.missionOverview.syncCompleteCounts
import com.esri.responder.tennineone.screen.missionOverview.choose
import com.esri.responder.tennineone.screen.missionOverview.forgetFileProviderRoots
import com.esri.responder.tennineone.screen.missionOverview.row
import com.esri.responder.tennineone.screen.missionOverview.shownTexts
import com.esri.responder.tennineone.selectOverviewTab
import com.esri.responder.tennineone.signInTo
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import android.os.Looper
import java.time.Duration
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/**
 * From the app's start, signed in to the server replacement as alovelace with the sample mission
 * open: its message feed and chats, driven through the app's views; alee talks to the mission from
 * a second client.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class MessagesTest {

    /**
     * Started on port 0, so a free port is picked; tests that stop it read server.port first so it
     * can come back on the same port the app signed in to.
     */
    private val server = StubServer().start(0)
    /**
     * Assigned in start, so any use before start has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var app: NavigationHostActivity
    /**
     * Read from the session right after openMission has stored it; the DAO queries and both
     * SecondClient helpers filter by it.
     */
    private lateinit var missionId: String
    /**
     * A getter, so Koin is asked again on every access instead of once at construction, and the
     * container of the current launch is the one used.
     */
    private val koin get() = KoinInjector.koin()
    private val db get() = koin.get<ResponderDatabaseMediator>()
    /**
     * The activity's content root, which row, shownTexts and descendants search from.
     */
    private val content: View get() = app.findViewById(android.R.id.content)
    /**
     * The key for alovelace's conversation with alee and no teams; say stamps it on each message
     * so alee's chats land in the conversation that openChatWith("Ann Lee") shows.
     */
    private val conversationWithAlee = getConversationKey("alovelace", setOf("alee"), emptySet())

    /**
     * The order matters: missionId only exists once openMission has run, and awaitMissionServer
     * comes last so no test starts before the connection is up.
     */
    @Before
    fun start() {
        forgetFileProviderRoots()
        signInTo(server)
        app = launchApp().get()
        app.openMission("Flood")
        // Either !! fails the test during setup if there is no session or no current mission.
        missionId = koin.get<ResponderSessionInfoRepository>().sessionInfo!!.currentMissionId!!
        awaitMissionServer()
    }

    @After
    fun stop() {
        // The app's mission connection is closed while the server can still answer, and only then
        // is the server stopped.
        closeMissionConnection()
        server.stop()
    }

    /** alee writes to alovelace from alee's own client. */
    private fun SecondClient.say(text: String) {
        // One instant feeds the timestamp and the created and edited dates, and the stale time is
        // an hour later, so the chat stays live until withdraw ends it.
        val now = Instant.now()
        // The communications feature service URL comes from the mission's stored ArcGIS data; !!
        // fails if that data is not in the database yet.
        val url = db.missionArcGISDataDao.getById(missionId)!!.featureLayerInfo.communications.featureServiceUrl
        // Both ids are "alee-" plus the text, so saying the same text twice reuses one id; the
        // message is sent as an ADD already marked stored on the server.
        socket.send(Message(
            id = "alee-$text", missionId = missionId, messageId = "alee-$text", senderMemberType = MemberType.RESPONDER,
            messageType = Message.MessageType.CHAT, senderUserName = "alee", messageUserNames = setOf("alovelace", "alee"),
            messageTeamInfo = emptySet(), timeStamp = now, chatText = text, chatConversationKey = conversationWithAlee,
            geomessageTitle = null, geomessageComments = null, geomessageSketchJson = null, geomessageType = null,
            geomessageColor = null, staleTime = now.plusSeconds(3600), creatorUsername = "alee", createdDate = now,
            lastEditedUserName = "alee", lastEditedDate = now, location = null, attachments = emptySet(),
            isMessageStoredOnServer = true
        ).toServerMessage(url, Operation.ADD).toJson())
    }

    /** alee makes the message alee wrote stale, which takes it off alovelace's device. */
    private fun SecondClient.withdraw(text: String) {
        // Looked up the same way as in say, so the UPDATE targets the same layer as the original
        // ADD.
        val url = db.missionArcGISDataDao.getById(missionId)!!.featureLayerInfo.communications.featureServiceUrl
        // single throws unless exactly one stored chat has this text, so each text that is
        // withdrawn must be unique in the mission.
        val message = db.messageDao.getAllByMissionId(missionId).single { it.chatText == text }
        // alee's client names the message by its object id on the server.
        socket.send(message.copy(id = message.id.fromLayerObjectIdToObjectId().toString(), staleTime = Instant.now())
            .toServerMessage(url, Operation.UPDATE).toJson())
    }

    /**
     * Leaves the app on the feed tab of the mission map, with the feed's list attached.
     */
    private fun openFeed() {
        app.openMissionMap()
        // the map has loaded and shows its extent
        awaitApp { app.findViewById<MapView>(R.id.mission_map_mapView).getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY) }
        // Setting the selected item switches tabs just as a tap would; the next wait holds until
        // the feed's recycler view is in the hierarchy.
        app.findViewById<BottomNavigationView>(R.id.mission_map_bottomNavigationView).selectedItemId = R.id.mission_map_my_messages
        awaitApp { content.descendants { it.id == R.id.message_feed_recyclerView }.firstOrNull() }
    }

    private fun startNewChat() {
        // A new chat starts from the feed's floating button, so the feed has to be open first.
        openFeed()
        // Clicks are debounced: time moves on first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        app.findViewById<View>(R.id.mission_map_actionButton_floatingButton).performClick()
        app.awaitScreen { it == "chatConversationView" }
    }

    /**
     * The chip labels in the order the chips appear; the cast throws if the group holds anything
     * other than a Chip.
     */
    private fun chips() = app.findViewById<ChipGroup>(R.id.chat_conversation_to_recipient_header_search_chipGroup)
        .children.map { (it as Chip).text.toString() }.toList()

    @Test
    fun anUnreadMessageShowsInTheFeedIsMarkedReadAndOpensItsConversation() {
        // Sent before the feed opens, so alee's chat is already waiting as unread when the row is
        // first bound.
        SecondClient(server, missionId).say("On my way")
        openFeed()
        // cmorgan's conversation of the sample mission, from before this first login to it
        awaitApp { content.row(R.id.message_feed_recyclerView, "Cal Morgan") }
        val row = awaitApp { content.row(R.id.message_feed_recyclerView, "Ann Lee") }
        // The change indicator is visible while the message is unread.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.mission_feed_item_change_indicator).visibility)
        app.findViewById<View>(R.id.message_feed_header_mark_all_button).performClick()
        // Marking all read hides the indicator as INVISIBLE rather than GONE, and the wait
        // requires exactly that value.
        val read = awaitApp {
            content.row(R.id.message_feed_recyclerView, "Ann Lee")
                ?.takeIf { it.findViewById<View>(R.id.mission_feed_item_change_indicator).visibility == View.INVISIBLE }
        }

        read.performClick()
        app.awaitScreen { it == "chatConversationView" }
        // Opening the read row leads to the conversation, where alee's text shows as a received
        // message.
        awaitApp { content.shownTexts(R.id.chat_item_receiver_message_textView).takeIf { "On my way" in it } }
    }

    @Test
    fun aNewChatFromTheFeedTakesTheTeamPickedInTheSelection() {
        // the mission's teams, as its members and teams tab loads them
        app.selectOverviewTab(1)
        // The team row shows once the tab has loaded the teams, and only then does the test start
        // a new chat.
        awaitValue { content.row(R.id.members_and_teams_recyclerView, "Alpha") }
        startNewChat()
        app.findViewById<View>(R.id.chat_conversation_to_recipient_header_add_button).performClick()
        // The team and member picker is the latest dialog that is showing.
        val sheet = awaitValue { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        awaitValue { sheet.window!!.decorView.row(R.id.teams_and_members_select_recyclerView, "Alpha") }.performClick()
        sheet.findViewById<View>(R.id.teams_and_members_select_done_button).performClick()

        // Done turns the picked team into the single recipient chip.
        assertEquals(listOf("Alpha"), awaitValue { chips().takeIf { it.isNotEmpty() } })
    }

    @Test
    fun participantsAreAddedFromTheSearchAndRemovedByTheirChip() {
        startNewChat()
        val search = app.findViewById<EditText>(R.id.chat_conversation_to_recipient_header_editText)
        // Each search text followed by IME_ACTION_DONE adds a chip for the matching member,
        // appended after the existing ones.
        search.setText("Cal")
        search.onEditorAction(EditorInfo.IME_ACTION_DONE)
        awaitValue { chips().takeIf { it == listOf("Cal Morgan") } }
        search.setText("Bo")
        search.onEditorAction(EditorInfo.IME_ACTION_DONE)
        awaitValue { chips().takeIf { it == listOf("Cal Morgan", "Bo King") } }

        (app.findViewById<ChipGroup>(R.id.chat_conversation_to_recipient_header_search_chipGroup).getChildAt(0) as Chip)
            .performCloseIconClick()
        // Checked without waiting: closing a chip takes it off the group at once.
        assertEquals(listOf("Bo King"), chips())
        // The toolbar title follows the remaining participant, though only after the screen
        // updates.
        awaitValue { content.shownTexts(R.id.chat_conversation_toolbar_title_textView).takeIf { it == listOf("Bo King") } }
    }

    @Test
    fun aSentTextIsStoredShownAndReachesTheOtherMember() {
        // Connected before the chat is sent, so the second client is already listening when it
        // goes out.
        val alee = SecondClient(server, missionId)
        app.openChatWith("Ann Lee")
        app.sendChat("Bridge is closed")

        awaitApp { content.shownTexts(R.id.chat_item_sender_message_textView).takeIf { "Bridge is closed" in it } }
        // Shown is not enough; the stored row must also be flagged as stored on the server.
        awaitApp { db.messageDao.getAllByMissionId(missionId).firstOrNull { it.chatText == "Bridge is closed" && it.isMessageStoredOnServer } }
        // The second client must have received a chat frame that carries the text.
        assertTrue(alee.next("chat").toString().contains("Bridge is closed"))
    }

    @Test
    fun chatsTypedWhileTheServerIsStoppedWaitOnTheDeviceUntilItIsBack() {
        app.openChatWith("Ann Lee")
        // Saved before stopping so that start(port) brings the server back where the app expects
        // it.
        val port = server.port
        server.stop()
        // Waits until the app has noticed the loss, so both chats are typed while it is offline.
        awaitDisconnected()
        app.sendChat("Bridge is closed")
        // The first chat must show before the second is typed, which keeps the two sends in order.
        awaitApp { content.shownTexts(R.id.chat_item_sender_message_textView).takeIf { "Bridge is closed" in it } }
        app.sendChat("Road is flooded")
        // both show as unsent and are kept on the device
        awaitApp { content.descendants { it.id == R.id.chat_item_sender_error && it.isShown }.takeIf { it.size == 2 } }
        assertEquals(2, db.messageDao.getAllByMissionId(missionId).count { !it.isMessageStoredOnServer })

        // the app reconnects by itself and sends them
        server.start(port)
        // The app's own sync count reports both pending chats as sent once the server is reachable
        // again.
        assertEquals("Messages: 2 of 2 synced", app.syncCompleteCounts())
        val sent = db.messageDao.getAllByMissionId(missionId).filter { it.chatText == "Bridge is closed" || it.chatText == "Road is flooded" }
        // Both rows, filtered by their text, are now flagged as stored on the server.
        assertEquals(listOf(true, true), sent.map { it.isMessageStoredOnServer })
    }

    @Test
    fun aRetryTappedOnOneUnsentChatLeavesTheOthersRetryable() {
        app.openChatWith("Ann Lee")
        server.stop()
        awaitDisconnected()
        // Thirty offline chats make the list longer than the screen, so rows get recycled as it
        // scrolls.
        repeat(30) { app.sendChat("Level $it") }
        val list = content.descendants { it.id == R.id.chat_conversation_body_layout }.single() as RecyclerView
        // The failure message reports the adapter's row count if fewer than 30 rows appear.
        awaitApp(failure = { "${list.adapter?.itemCount} rows" }) { list.takeIf { it.adapter!!.itemCount >= 30 } }
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(content.shownTexts(R.id.chat_item_sender_message_textView).contains("Level 29"))
        // Taps the error icon of the lowest unsent chat on screen, which retries that chat alone.
        content.descendants { it.id == R.id.chat_item_sender_error && it.isShown }.last().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Scrolled back up, step by step, the rows are bound again for other unsent chats.
        repeat(100) { list.scrollBy(0, -50) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(content.shownTexts(R.id.chat_item_sender_message_textView).contains("Level 0"))
        // Rows rebound for the other unsent chats keep an enabled error icon; a disabled state
        // from the tapped retry must not carry over to them.
        assertEquals(emptyList<View>(), content.descendants { it.id == R.id.chat_item_sender_error && it.isShown && !it.isEnabled })
    }

    @Test
    fun aMessageFromTheOtherMemberShowsLive() {
        val alee = SecondClient(server, missionId)
        app.openChatWith("Ann Lee")
        alee.say("On my way")
        awaitApp { content.shownTexts(R.id.chat_item_receiver_message_textView).takeIf { "On my way" in it } }

        // Two messages that are not next to each other are withdrawn. Both leave the device before
        // the screen runs again, so it takes them away in one update.
        alee.say("At the bridge")
        alee.say("Bridge is closed")
        // Waiting for the last chat means all three are shown before any is withdrawn.
        awaitApp { content.shownTexts(R.id.chat_item_receiver_message_textView).takeIf { "Bridge is closed" in it } }
        alee.withdraw("On my way")
        alee.withdraw("Bridge is closed")
        // Polls the database for up to ten seconds without running the main looper, so both
        // withdrawn rows are gone before the screen gets a chance to update.
        val deadline = System.currentTimeMillis() + 10_000
        while (db.messageDao.getAllByMissionId(missionId).any { it.chatText == "On my way" || it.chatText == "Bridge is closed" } && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // An extra pause so any background work from the deletions is done before the looper runs.
        Thread.sleep(300)
        awaitApp(failure = { "Showing ${content.shownTexts(R.id.chat_item_receiver_message_textView)}" }) {
            // Each pass advances the main looper by half a second; the wait ends once "At the
            // bridge" is the only one of the three texts still shown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            content.shownTexts(R.id.chat_item_receiver_message_textView)
                .filter { it in setOf("On my way", "At the bridge", "Bridge is closed") }.takeIf { it == listOf("At the bridge") }
        }
    }

    @Test
    fun aPhotoIsSentAsAnAttachment() {
        // Only the camera permission is granted here; any others the app asks for are handled by
        // the app's own request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        app.openChatWith("Ann Lee")
        // the camera closed without a photo: the app says so
        app.findViewById<View>(R.id.chat_send_message_attachments_button).choose(app.getString(R.string.take_photo))
        // The first capture request, which is then answered as cancelled with no data.
        val cancelled = awaitApp { shadowOf(app).nextStartedActivityForResult }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cancelled.intent.action)
        shadowOf(app).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null)
        // A cancelled camera result shows this exact toast.
        awaitApp(failure = { "No cancel toast" }) { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Activity result cancelled" } }

        app.findViewById<View>(R.id.chat_send_message_attachments_button).choose(app.getString(R.string.take_photo))
        // (past the app's own request for the permissions it still lacks)
        val camera = awaitApp(failure = { "No camera" }) {
            // Waits past any other started activity for the capture intent itself.
            shadowOf(app).nextStartedActivityForResult?.takeIf { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE }
        }
        // The output uri the app handed to the camera; !! fails if the intent carries none.
        val photo = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // the camera writes the photo to the file behind the uri
        java.io.File(app.cacheDir, "files/${photo.lastPathSegment}").writeBytes(ByteArray(64) { it.toByte() })
        // RESULT_OK with no data intent: the app reads the photo from the uri it supplied.
        shadowOf(app).receiveResult(camera.intent, Activity.RESULT_OK, null)

        // The send button is enabled once the attachment is ready, and is then clicked.
        awaitApp { app.findViewById<View>(R.id.chat_send_message_send_button).takeIf { it.isEnabled } }.performClick()
        // Waits for a stored-on-server message with an attachment, then checks that it has exactly
        // one.
        val sent = awaitApp { db.messageDao.getAllByMissionId(missionId).firstOrNull { it.attachments.isNotEmpty() && it.isMessageStoredOnServer } }
        assertEquals(1, sent.attachments.size)
    }

    @Test
    fun theChatsDetailsOpenAParticipantsDetails() {
        app.openChatWith("Ann Lee")
        // A tap on the conversation toolbar opens the chat details.
        app.findViewById<View>(R.id.chat_conversation_toolbar).performClick()
        app.awaitScreen { it == "chatDetailsView" }
        app.clickRow(R.id.members_and_teams_list_recyclerView, "Ann Lee")
        app.awaitScreen { it == "memberDetailsView" }
        // The member details show the user name behind the display name "Ann Lee".
        assertEquals(listOf("alee"), content.shownTexts(R.id.mission_member_userName_value_textView))
    }
}
