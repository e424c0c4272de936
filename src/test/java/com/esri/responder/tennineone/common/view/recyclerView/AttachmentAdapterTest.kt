/*
 * Drives an AttachmentAdapter row through its download states, using a real RecyclerView in a
 * Robolectric activity. Koin provides the activity, a FakeFileTransfer and a FileRepo. The adapter
 * gets its own FakeDownloader, which starts each attachment at DOWNLOAD_AVAILABLE. The test sets
 * the state flow by hand and idles the main looper after each change so the row rebinds. It checks
 * icon and progress bar visibility, taps the row to start a download, and after DOWNLOADED taps
 * again to open a viewer.
 */
package com.esri.responder.tennineone.common.view.recyclerView

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.FileRepo
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState
import com.esri.responder.tennineone.architecture.database.entity.common.enums.FileType
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.common.view.FakeDownloader
import com.esri.responder.tennineone.common.view.FakeFileTransfer
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AttachmentAdapterTest {

    @Before
    fun setUp() {
        // Clears any context from an earlier test; startKoin below throws if one is still running.
        stopKoin()
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun rowShowsTheDownloadStateAndTapsDownloadThenOpen() {
        // setup() takes the activity through create, start and resume, so the list set as content
        // view gets laid out.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        stopKoin()
        // The started application is handed to KoinInjector as well, so code reading through it
        // sees these same modules.
        KoinInjector.setKoinApplicationContext(startKoin {
            modules(module {
                single<Activity> { activity }
                single<ResponderFileTransferMediator> { FakeFileTransfer() }
                single { FileRepo(activity) }
            })
        })
        val attachment = Attachment("a1", "m1", "plan.pdf", FileType.PDF, 10, Attachment.Source.Message("msg1"))
        // With DOWNLOAD_AVAILABLE as the initial state, each attachment's flow starts out showing
        // the download icon.
        val downloader = FakeDownloader<Attachment>(DownloadState.DOWNLOAD_AVAILABLE())
        val adapter = AttachmentAdapter(AttachmentAdapter.ViewMode.THUMBNAIL, downloader)
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        list.adapter = adapter
        activity.setContentView(list)
        // One attachment and a count of 1 are given; the list is expected to hold a second row,
        // whose not-uploaded icon is checked below.
        adapter.updateState(setOf(attachment), 1)
        idle()

        val row = list.getChildAt(0)
        val downloadIcon = row.findViewById<View>(R.id.attachment_item_download_icon)
        val progressBar = row.findViewById<ProgressBar>(R.id.attachment_item_download_progressBar)
        assertEquals(View.VISIBLE, downloadIcon.visibility)
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById<View>(R.id.attachment_item_not_uploaded_icon).visibility)
        // Tapping while a download is available calls download on the fake, which records the
        // attachment.
        row.performClick()
        assertEquals(listOf(attachment), downloader.downloads)

        // DOWNLOADING carries its own progress flow; its value of 40 should appear as the bar's
        // progress.
        downloader.states.getValue(attachment).value = DownloadState.DOWNLOADING(MutableStateFlow(40))
        idle()
        assertEquals(View.GONE, downloadIcon.visibility)
        assertEquals(View.VISIBLE, progressBar.visibility)
        assertEquals(40, progressBar.progress)

        // The file is written under FileRepo's temp directory before DOWNLOADED is set, so the
        // path in that state points to a real file.
        val file = File(FileRepo(activity).tempDirectoryPath, "plan.pdf").apply { writeText("plan") }
        downloader.states.getValue(attachment).value = DownloadState.DOWNLOADED(file.path)
        idle()
        assertEquals(View.GONE, progressBar.visibility)
        // Tapping a downloaded row now opens the file instead of downloading it again.
        row.performClick()
        // Robolectric records the started intent. Its type is application/pdf for this .pdf
        // attachment of type PDF.
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("application/pdf", viewer.type)
    }
}
