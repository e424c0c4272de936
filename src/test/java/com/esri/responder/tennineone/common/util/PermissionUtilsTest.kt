/*
 * Checks PermissionUtils' camera request callbacks, with a Robolectric activity registered in Koin
 * as the Activity. A denied result shows an alert, and tapping its positive button must not call
 * the denied callback. A granted result then fires the pending granted callback once. A second
 * request with its own callbacks is also granted once. Reaching 1 + 10 = 11 shows each granted
 * callback ran exactly once and the first did not run again.
 */
package com.esri.responder.tennineone.common.util

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.esri.responder.tennineone.R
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PermissionUtilsTest {

    private val camera = arrayOf(Manifest.permission.CAMERA)

    @Before
    fun setUp() {
        // Clears any Koin context left by another test, because startKoin throws when one is
        // already running.
        stopKoin()
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun cameraCallbacksRunOncePerRequestAndAllowIsNoDenial() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        // An AppCompat theme is needed before the AppCompat AlertDialog below can be shown.
        activity.setTheme(R.style.AppTheme)
        stopKoin()
        // The activity must be built before this module, since the module hands out that very
        // instance.
        startKoin { modules(module { single<Activity> { activity } }) }
        var granted = 0
        var denied = 0

        PermissionUtils.requestCameraPermissions({ granted++ }, { denied++ })
        PermissionUtils.checkPermissionRequestCode(activity, 1321, camera, intArrayOf(PackageManager.PERMISSION_DENIED))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(0, denied)

        // This grant answers the first request, so granted becomes 1.
        PermissionUtils.checkPermissionRequestCode(activity, 1321, camera, intArrayOf(PackageManager.PERMISSION_GRANTED))
        PermissionUtils.requestCameraPermissions({ granted += 10 }, { denied++ })
        // Only the second request's callback is pending now, so granted goes from 1 to 11.
        PermissionUtils.checkPermissionRequestCode(activity, 1321, camera, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(11, granted)
        assertEquals(0, denied)
    }
}
