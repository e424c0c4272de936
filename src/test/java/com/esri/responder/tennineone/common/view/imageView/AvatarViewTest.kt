/*
 * Checks that AvatarView draws a group avatar from two members before it has been measured. A Koin
 * application holding a FakeFileTransfer is installed, so the view's thumbnail lookups reach
 * fakes. setParticipants runs in a coroutine on the main dispatcher, and a handler captures any
 * exception it throws. The main looper is idled so that coroutine runs. The test then expects no
 * failure and a bitmap exactly one 32 dp tile wide.
 */
package com.esri.responder.tennineone.common.view.imageView

import android.app.Application
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.ContextThemeWrapper
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.common.view.FakeFileTransfer
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AvatarViewTest {

    @Test
    fun groupAvatarIsDrawnBeforeTheViewIsLaidOut() {
        KoinInjector.setKoinApplicationContext(koinApplication {
            modules(module { single<ResponderFileTransferMediator> { FakeFileTransfer() } })
        })
        val view = AvatarView(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
        var failure: Throwable? = null
        // The handler stores a thrown exception in failure instead of letting it escape, so the
        // assertNull below can report it.
        val job = CoroutineScope(Dispatchers.Main + CoroutineExceptionHandler { _, t -> failure = t }).launch {
            view.setParticipants(
                listOf(Member("ann", "Ann", "Lee", "Ann Lee"), Member("bo", "Bo", "Day", "Bo Day")),
                emptyList(), emptyList(), emptyList()
            )
        }
        // Robolectric's main looper runs nothing until idled; idle runs the launched coroutine and
        // anything it posts.
        shadowOf(Looper.getMainLooper()).idle()
        // Cancelled after idling, so work still suspended in the coroutine does not outlive the
        // test.
        job.cancel()

        assertNull(failure)
        // Unmeasured, the composite of two 32dp tiles is scaled to one tile.
        val tile = (32 * view.resources.displayMetrics.density).toInt()
        assertEquals(tile, (view.drawable as BitmapDrawable).bitmap.width)
    }
}
