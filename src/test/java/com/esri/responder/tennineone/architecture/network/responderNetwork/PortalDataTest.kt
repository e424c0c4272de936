/*
 * Runs the network layer against a stub portal under Robolectric and checks what lands in the
 * local database. Each test gets a fresh fixture that is signed in before the test and stopped
 * after it. openMission finds the mission titled Flood and calls each fetch for it in turn. The
 * tests then read rows back through the fixture's DAOs, or edit the stub's data first, or drive
 * the upload and download flows end to end.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork

import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.network.PortalTestFixture
import com.esri.responder.tennineone.architecture.network.arcgis.entity.TransferResult
import com.esri.responder.tennineone.common.util.attachmentSource
import java.io.File
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PortalDataTest {

    /**
     * Rebuilt in setUp for every test and stopped in tearDown.
     */
    private lateinit var f: PortalTestFixture

    @Before
    fun setUp() {
        f = PortalTestFixture()
        // getOrThrow makes a failed sign-in fail setup itself, instead of letting the test's calls
        // run signed out.
        f.signIn().getOrThrow()
    }

    @After
    fun tearDown() = f.stop()

    /**
     * Runs a suspend block to completion on the IO dispatcher, blocking the test thread until it
     * returns.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * single throws if there is no mission titled Flood or more than one. The forms fetched here
     * are passed into getReports, so forms must be fetched before reports. Messages are requested
     * for the whole span from the epoch to now. Returns the mission id for the tests.
     */
    private fun openMission(): String = io {
        val mission = f.network.getMissions().single { it.title == "Flood" }
        f.network.getMission(mission.id)
        f.network.getMissionMembers(mission.id)
        f.network.getMissionTeams(mission.id)
        f.network.getMissionMaterials(mission.id)
        val forms = f.network.getReportForms(mission.id)
        f.network.getTasks(mission.id)
        f.network.getReports(mission.id, forms)
        f.network.getMessages(mission.id, Instant.EPOCH, Instant.now())
        f.network.getMissionMapAreas(mission.id)
        mission.id
    }

    @Test
    fun openingTheSampleMissionStoresEverythingInIt() {
        val missionId = openMission()
        val db = f.db
        // The !! makes a missing mission row fail the test with an exception, not a null
        // comparison.
        assertEquals(setOf("alovelace", "alee", "bking", "cmorgan"), db.missionDao.getById(missionId)!!.memberNames)
        // The team groups the signed-in user can see, without the mission suffix of their titles.
        assertEquals(setOf("alovelace", "alee"), db.teamDao.getAllByMissionId(missionId).single { it.title == "Alpha" }.members)
        assertEquals(setOf("Evacuation plan", "Shelters"), db.materialDao.getAllByMissionId(missionId).map { it.title }.toSet())
        assertEquals(setOf("Damage Report", "Help Needed"), db.reportFormDao.getAllByMissionId(missionId).map { it.title }.toSet())
        // Two report forms give two entries in the form-to-layer map.
        assertEquals(2, db.missionArcGISDataDao.getById(missionId)!!.featureLayerInfo.reportFormIdReportLayerInfoMap.size)
        assertEquals(listOf("Riverside"), db.mapAreaDao.getAllByMissionId(missionId).map { it.title })
        assertTrue(db.taskDao.getAllByMissionId(missionId).any { it.title == "Check the bridge" && it.status == Task.Status.ASSIGNED })
        assertTrue(db.reportDao.getAllByMissionId(missionId).isNotEmpty())
        assertTrue(db.messageDao.getAllByMissionId(missionId).isNotEmpty())
    }

    @Test
    fun aMissionWhoseLayerInfoLacksAUrlStillOpens() {
        // Removes logUrl from the events entry of a stub portal item's data before the mission is
        // opened.
        f.server.portal.items.getValue("5f1a2b3c4d5e6f708192a3b4c5d6e7f8").getAsJsonObject("data").getAsJsonObject("events").remove("logUrl")
        val missionId = openMission()
        // Without that URL, the mission still opens and its log layer id reads -1.
        assertEquals(-1L, f.db.missionArcGISDataDao.getById(missionId)!!.featureLayerInfo.log.layerId)
    }

    @Test
    fun anAttachmentUploadsAndDownloads() {
        val missionId = openMission()
        val task = f.db.taskDao.getAllByMissionId(missionId).single { it.title == "Check the bridge" }
        val photo = File.createTempFile("bridge", ".txt").apply { writeText("water level 2 m") }
        // Progress values are skipped, so first returns the upload's final result. withTimeout
        // fails the test after 30 seconds.
        val uploaded = io {
            withTimeout(30_000) {
                f.files.attachmentFileUploader.upload(missionId, task.attachmentSource(), setOf(photo.absolutePath))
                    .first { it !is TransferResult.Progress }
            }
        }
        // The cast fails if the upload ended in anything other than Result; single requires
        // exactly one attachment for the one file sent.
        val attachment = (uploaded as TransferResult.Result).result.single()
        assertTrue(attachment.title.endsWith(photo.name))

        val downloaded = io {
            withTimeout(30_000) {
                // Waits for either end state, success or failure, so a failed download ends the
                // wait at once; the cast below then fails on DOWNLOAD_FAILED.
                f.files.attachmentFileDownloader.download(attachment).first { it is DownloadState.DOWNLOADED || it is DownloadState.DOWNLOAD_FAILED }
            }
        }
        assertEquals("water level 2 m", File((downloaded as DownloadState.DOWNLOADED).filePath).readText())
    }
}
