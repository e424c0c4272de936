/*
 * Checks the database layer as resolved from the app's Koin module: missions and their members,
 * messages, tasks, reports with typed answers, a task stream that follows the table, and the
 * session repository. Each test starts a new Koin container with responderAppModule and stops it
 * afterwards. The database mediator and the session repository therefore come from the same
 * container the app builds. Fixtures share one instant and one location, so rows read back can be
 * compared whole with equals.
 */
package com.esri.responder.tennineone.architecture.database

import android.app.Application
import android.os.Looper
import com.esri.responder.tennineone.architecture.database.entity.common.ColorRGBA
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.esri.responder.tennineone.architecture.database.entity.common.PortalSelfInfo
import com.esri.responder.tennineone.architecture.database.entity.common.SensorIntegration
import com.esri.responder.tennineone.architecture.database.entity.common.TeamInfo
import com.esri.responder.tennineone.architecture.database.entity.common.enums.MemberType
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.dependencyInjection.responderAppModule
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The database layer as the app resolves it from its Koin module, on Robolectric's SQLite. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResponderDatabaseTest {
    private lateinit var db: ResponderDatabaseMediator
    private lateinit var session: ResponderSessionInfoRepository
    /**
     * One fixed instant for every timestamp, so copies and stored rows compare equal without
     * depending on the clock.
     */
    private val t = Instant.ofEpochMilli(1_700_000_000_000)
    private val here = Location(-117.19, 34.05, 410.0, "gps")

    @Before
    fun start() {
        // Clears any container an earlier run left behind, since Koin's global startKoin does not
        // accept a second running container.
        stopKoin()
        val koin = startKoin {
            androidContext(RuntimeEnvironment.getApplication())
            modules(responderAppModule)
        }.koin
        db = koin.get()
        session = koin.get()
    }

    @After
    fun stop() = stopKoin()

    /**
     * The map id comes from the mission id, for example "m1" gives "map-m1". Both sets start
     * empty, so saveMembers fills in the member names.
     */
    private fun mission(id: String) = Mission(id, "map-$id", "owner", "Flood $id", "", "", t, t, emptySet(), emptySet(), 1)

    /**
     * User name and first name are the same, so the full name is "<name> X", for example
     * member("cy") gives "cy X", which the first test checks.
     */
    private fun member(name: String) = Member(name, name, "X", "$name X")

    // As the network code saves a mission's members: names on the mission, then the members.
    private fun saveMembers(missionId: String, members: List<Member>) {
        // The !! requires the mission to be inserted first. The mission's member name set is
        // replaced before the member rows are.
        db.missionDao.update(db.missionDao.getById(missionId)!!.copy(memberNames = members.map { it.userName }.toSet()))
        db.memberDao.deleteAllByMissionIdAndSave(missionId, members)
    }

    @Test
    fun missionIsStoredWithItsOwnMembers() {
        db.missionDao.insertOrReplace(mission("m1"))
        db.missionDao.insertOrReplace(mission("m2"))
        saveMembers("m1", listOf(member("ann"), member("bob")))
        saveMembers("m2", listOf(member("ann_b"), member("cy")))
        // Saving m1 again replaces its members: ann is dropped and dee is added, giving {bob,
        // dee}, while m2 keeps {ann_b, cy}. This shows the replacement is limited to one mission
        // id.
        saveMembers("m1", listOf(member("bob"), member("dee")))

        assertEquals(setOf("bob", "dee"), db.missionDao.getById("m1")!!.memberNames)
        assertEquals(setOf("bob", "dee"), db.memberDao.getAllByMissionId("m1").map { it.userName }.toSet())
        assertEquals(setOf("ann_b", "cy"), db.memberDao.getAllByMissionId("m2").map { it.userName }.toSet())
        // A member can also be found by user name alone, without its mission.
        assertEquals("cy X", db.memberDao.getById("cy")!!.fullName)
    }

    /**
     * Every field is filled (teams, color, location, attachments and three flags), so the equality
     * check on read-back covers each column's round trip.
     */
    private fun message(id: String, missionId: String, key: String, type: Message.MessageType) = Message(
        id, missionId, "msg-$id", MemberType.RESPONDER, type, "ann", setOf("bob"),
        setOf(TeamInfo("t1", "Alpha", setOf("ann", "cy"))), t, "hello $id", key,
        "Gate", null, "{}", Message.GeomessageType.POLYGON, ColorRGBA(255, 0, 0, 128),
        t.plusSeconds(60), "ann", t, "bob", t.plusSeconds(5), here, setOf("a1", "a2"),
        isUnread = true, isMessageStoredOnServer = false, isAttachmentStoredOnServer = true
    )

    @Test
    fun messagesAreReadBackWholeByMissionAndConversation() {
        val geomessage = message("1", "m1", "ann,bob|t1", Message.MessageType.GEOMESSAGE)
        db.messageDao.insertOrReplace(listOf(geomessage, message("2", "m1", "ann|", Message.MessageType.CHAT),
            message("3", "m2", "ann,bob|t1", Message.MessageType.CHAT)))

        assertEquals(geomessage, db.messageDao.getById("1"))
        // Messages 1 and 3 share the conversation key, but 3 belongs to m2, so filtering m1 by
        // that key leaves only "1".
        assertEquals(listOf("1"), db.messageDao.getAllByMissionId("m1").filter { it.chatConversationKey == "ann,bob|t1" }.map { it.id })
        db.messageDao.deleteById("1")
        // After deleting 1, m1 holds only 2, and m2's message is untouched.
        assertEquals(listOf("2"), db.messageDao.getAllByMissionId("m1").map { it.id })
    }

    @Test
    fun taskIsStoredUpdatedAndDeleted() {
        val task = Task("k1", "m1", "bob", "f1", null, "Check the gate", null, Task.Status.ASSIGNED,
            Task.Priority.HIGH, "Gate", null, t, "ann", t, null, t, here, setOf("a1"))
        db.taskDao.insertOrReplace(task)
        // The second insert has the same id, so it replaces the first row instead of adding one.
        // The read-back must equal this completed copy.
        db.taskDao.insertOrReplace(task.copy(status = Task.Status.COMPLETED, isStoredOnServer = true))

        assertEquals(task.copy(status = Task.Status.COMPLETED, isStoredOnServer = true), db.taskDao.getById("k1"))
        db.taskDao.deleteByIds(setOf("k1"))
        // Deleting the only task leaves m1's list empty, not null.
        assertEquals(emptyList<Task>(), db.taskDao.getAllByMissionId("m1"))
    }

    // Room hands LiveData values to the main looper; runs it until [done] or a few seconds pass.
    private fun runMainLooperUntil(done: () -> Boolean) {
        // 200 rounds of idling plus a 20 ms sleep cap the wait at about four seconds plus idle
        // time. On timeout it returns quietly, and the assertion that follows fails instead.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun observedMissionTasksFollowTheTable() {
        val task = Task("k1", "m1", null, null, null, "Check the gate", null, Task.Status.ASSIGNED,
            Task.Priority.LOW, null, null, t, "ann", t, "ann", t, here, emptySet())
        val seen = mutableListOf<List<String>>()
        // Collection runs on the main dispatcher. Under Robolectric that dispatcher only moves
        // forward when the main looper is idled, which is why runMainLooperUntil is used.
        val job = CoroutineScope(Dispatchers.Main.immediate).launch {
            db.taskDao.getAllByMissionIdObservable("m1").collect { tasks -> seen += tasks.map { it.id } }
        }
        // Waits for the first emission, the empty table, before inserting, so the empty list is
        // recorded.
        runMainLooperUntil { seen.isNotEmpty() }
        db.taskDao.insertOrReplace(task)
        // A task in m2 must not show up in m1's stream, so the last value stays ["k1"].
        db.taskDao.insertOrReplace(task.copy(id = "k2", missionId = "m2"))
        runMainLooperUntil { seen.last() == listOf("k1") }
        job.cancel()

        // distinct folds repeated equal emissions, so the check does not depend on how often the
        // stream fires. The values left must be empty and then k1.
        assertEquals(listOf(emptyList(), listOf("k1")), seen.distinct())
    }

    @Test
    fun reportKeepsEveryKindOfAnswer() {
        // One answer of each kind in a fixed order, so indexes 3 and 5 below are the
        // multiple-choice and date-time answers.
        val answers = listOf(
            Report.Answer.TextAnswer("notes", "wet"), Report.Answer.NumberAnswer("depth", 1.5),
            Report.Answer.SingleChoiceAnswer("level", "high"), Report.Answer.MultipleChoiceAnswer("needs", setOf("food", "water")),
            Report.Answer.DropDownAnswer("zone", "north"), Report.Answer.DateTimeAnswer("seen", t),
            Report.Answer.UnknownAnswer("other", "?")
        )
        val report = Report("r1", "m1", "f1", "k1", answers, t, "ann", t, "ann", t, here, setOf("a1"))
        db.reportDao.insertOrReplace(report)
        db.reportDao.insertOrReplace(report.copy(id = "r2", missionId = "m2"))
        // Replacing m1's reports removes r1 and saves r3, while r2 in m2 remains. Both outcomes
        // are checked below.
        db.reportDao.deleteAllByMissionIdAndSave("m1", listOf(report.copy(id = "r3")))

        val stored = db.reportDao.getById("r3")!!
        // Compares class and field name pairs instead of whole answers. Only the set and instant
        // values are then checked one by one.
        assertEquals(answers.map { it.javaClass to it.fieldName }, stored.answers.map { it.javaClass to it.fieldName })
        assertEquals(setOf("food", "water"), (stored.answers[3] as Report.Answer.MultipleChoiceAnswer).answer)
        assertEquals(t, (stored.answers[5] as Report.Answer.DateTimeAnswer).answer)
        // With answers taken from the stored copy, every other report field must still match.
        assertEquals(report.copy(id = "r3", answers = stored.answers), stored)
        assertNull(db.reportDao.getById("r1"))
        assertEquals(listOf("r2"), db.reportDao.getAllByMissionId("m2").map { it.id })
    }

    @Test
    fun sessionLoginIsKeptUntilCleared() {
        val selfInfo = PortalSelfInfo(listOf(SensorIntegration("flic", "s1", listOf(SensorIntegration.Trigger.HOLD), true)))
        session.update(SessionInfo("ann", member("ann"), "https://portal.test", "{}", selfInfo))
        // reduce and reduceLastLoginTime return a new SessionInfo. Nothing is stored until update
        // is called.
        val loggedIn = session.getSessionInfo()!!.reduce(mission("m1")).reduceLastLoginTime("m1", t)
        session.update(loggedIn)

        assertEquals(loggedIn, session.sessionInfo)
        assertEquals(t, session.sessionInfo!!.lastLoginTime("m1"))
        // An update with another user replaces the current session instead of adding a second one.
        session.update(SessionInfo("bob", member("bob"), "https://portal.test", "{}", selfInfo))
        assertEquals("bob", session.sessionInfo!!.currentUserName)
        db.missionDao.insertOrReplace(mission("m1"))
        // Both stores are cleared, and each is checked: no session is left and the mission row is
        // gone.
        db.clear()
        session.clear()
        assertNull(session.sessionInfo)
        assertNull(db.missionDao.getById("m1"))
    }
}
