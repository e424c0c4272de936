/*
 * Hosts the app's Jetpack Navigation graph and hands screen changes to MainCoordinator through a
 * JetPackNavigator, whose callback switches the status bar. Toolbar and avatar stay in step
 * because presence updates from AggregateServerMediator and toolbar states from callers both end
 * in updateAvatarStatus, which restarts a single avatar coroutine. It also turns
 * startActivityForResult calls into suspend functions: each caller's continuation is stored under
 * its request code, and onActivityResult looks it up, resumes it with a URI or a URI set or an
 * exception, and removes it. Back navigation goes through the coordinator rather than the activity
 * default.
 */
package com.esri.responder.tennineone

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.navigation.NavController
import androidx.navigation.findNavController
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.coordinator.navigator.impl.JetPackNavigator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence.MemberConnectionType
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.missionServer.AggregateServerMediator
import com.esri.responder.tennineone.common.coroutine.createUICoroutineScope
import com.esri.responder.tennineone.common.system.SystemUtils
import com.esri.responder.tennineone.common.util.PermissionUtils
import com.esri.responder.tennineone.common.util.visibilityToggle
import com.esri.responder.tennineone.common.view.imageView.AvatarView
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.koin.android.ext.android.getKoin

class NavigationHostActivity : AppCompatActivity() {

    private val mainCoordinator = MainCoordinator

    /**
     * Read by onBackPressed: when true, one back press pops two coordinator destinations instead
     * of one.
     */
    var inSketchLocation: Boolean = false

    private lateinit var nav: NavController

    /**
     * Guards the coordinator init and start so they run once per activity instance; a new instance
     * starts at false and runs them again.
     */
    private var didInit: Boolean = false

    /**
     * Tracks the current status bar mode so setStatusBar touches the window only when the mode
     * actually changes.
     */
    private var isStatusBarLight: Boolean = false

    /**
     * Checked first by updateAvatarStatus; while null, the current user from
     * ResponderSessionInfoRepository is used instead.
     */
    private var selfUser: Member? = null

    /**
     * Latest presence from the mediator, or null when the connection type is NONE.
     */
    internal var selfUserPresence: MemberPresence? = null

    /**
     * Set in updateToolbar; true only when a toolbar asks for connection status without the
     * settings button.
     */
    private var showConnectionStatus: Boolean = false

    /**
     * The coroutine running AvatarView.setMember; it is cancelled before a new one starts, so at
     * most one collects at a time.
     */
    private var avatarJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before the Koin lookups later in onCreate and in the other callbacks.
        KoinInjector.setKoinActivityContext(this)

        setContentView(R.layout.activity_navigation_host_layout)
        setSupportActionBar(findViewById(R.id.activity_navigation_host_toolbar))
        supportActionBar?.setHomeAsUpIndicator(R.drawable.back_button)

        // Initialize the Jetpack Navigation Stack
        nav = findNavController(R.id.nav_host)
        // The intent extras become the arguments of the graph's start destination.
        nav.setGraph(R.navigation.nav_graph, intent.extras)

        // Initialize the Coordinator
        if (!didInit) {
            didInit = true
            // Runs on each screen change: every screen except SPLASH gets the light status bar.
            mainCoordinator.init(JetPackNavigator(this) { screen ->
                setStatusBar(screen != Screen.SPLASH)
            })
            mainCoordinator.start()
        }

        // setStatusBar acts only on a change, so this has an effect only if isStatusBarLight is
        // already true at this point.
        setStatusBar(false)

        val aggregateServerMediator = getKoin().get<AggregateServerMediator>()
        createUICoroutineScope().launch {
            aggregateServerMediator.presenceState.collect { entityConnectionPresence ->
                selfUserPresence = when (entityConnectionPresence.memberConnectionType) {
                    MemberConnectionType.SERVER,
                    MemberConnectionType.DISCONNECTED,
                    MemberConnectionType.P2P -> entityConnectionPresence
                    MemberConnectionType.NONE -> null
                }
                updateAvatarStatus()
            }
        }

        val lifecycleOwner = ProcessLifecycleOwner.get()
        // Attaches SystemUtils' observer to the whole process lifecycle, not just this activity.
        lifecycleOwner.lifecycle.addObserver(SystemUtils.lifecycleObserver)

        // Missing permissions are requested here; the answer arrives in
        // onRequestPermissionsResult.
        if (!PermissionUtils.checkRequiredPermissions(this)) {
            PermissionUtils.requestRequiredPermissions(this)
        }
    }

    override fun onStart() {
        super.onStart()

        // Tapping the avatar opens the settings overview; the listener is set again on each start,
        // replacing the previous one.
        findViewById<AvatarView>(R.id.activity_navigation_host_avatarView).setOnClickListener {
            mainCoordinator.showDestination(Screen.SETTINGS_OVERVIEW)
        }
    }

    override fun onBackPressed() {
        // Back is routed to the coordinator; the framework default is reached only through
        // navigationOnBackPressed.
        mainCoordinator.showPreviousDestination()

        if (inSketchLocation) {
            mainCoordinator.showPreviousDestination()
        }
    }

    // Performs the default back navigation of the activity:
    fun navigationOnBackPressed() {
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The toolbar up arrow reuses onBackPressed, so it behaves the same as the system
                // back, including the extra pop in a sketch location.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun getMainNavController(): NavController {
        return nav
    }

    fun restartNavController(): NavController {
        // Looks the controller up again and sets the same graph with the same extras, then returns
        // the new controller.
        nav = findNavController(R.id.nav_host)
        nav.setGraph(R.navigation.nav_graph, intent.extras)
        return getMainNavController()
    }

    /**
     * Defaults describe a visible toolbar with an empty title, no subtitle, no back, settings or
     * status controls, and a drop shadow.
     */
    data class ToolbarState(
        val isVisible: Boolean = true,
        val title: String = "",
        val subTitle: String? = null,
        val showBackButton: Boolean = false,
        val showSettingsButton: Boolean = false,
        val showConnectionStatus: Boolean = false,
        val showMenu: Boolean = false,
        val dropShadow: Boolean = true
    )

    fun updateToolbar(state: ToolbarState) {
        // Switch to main thread, the caller may be on another thread:
        runOnUiThread {
            if (state.isVisible) {
                supportActionBar?.show()
                supportActionBar?.title = state.title
                supportActionBar?.subtitle = state.subTitle
                supportActionBar?.setDisplayHomeAsUpEnabled(state.showBackButton)
                val avatarView = findViewById<AvatarView>(R.id.activity_navigation_host_avatarView)
                // The avatar shows if either flag is set. Example: showSettingsButton = true and
                // showConnectionStatus = true gives a visible avatar but showConnectionStatus =
                // false, so no live presence is drawn.
                avatarView.visibilityToggle(state.showSettingsButton || state.showConnectionStatus)
                showConnectionStatus = !state.showSettingsButton && state.showConnectionStatus

                updateAvatarStatus()

            } else {
                supportActionBar?.hide()
            }
        }
    }

    internal fun updateAvatarStatus() {
        // Prefers selfUser, otherwise the session's current user; with neither, the avatar is left
        // unchanged.
        val member = selfUser ?: getKoin().get<ResponderSessionInfoRepository>().sessionInfo?.currentUser
        if (member == null) return

        // Live presence is used only when one exists and the toolbar wants connection status;
        // otherwise a presence carrying just the user name is shown.
        val presence = when {
            selfUserPresence != null && showConnectionStatus -> selfUserPresence
            else -> MemberPresence(memberUserName = member.userName)
        } ?: return

        // Called from the presence collector and from updateToolbar, so the view update is posted
        // to a UI coroutine. setMember collects until cancelled: the previous one is stopped.
        avatarJob?.cancel()
        avatarJob = createUICoroutineScope().launch {
            val avatarView =
                findViewById<AvatarView>(R.id.activity_navigation_host_avatarView)
            avatarView.setMember(member, presence)
        }
    }

    /**
     * Switches the status bar between a white background with dark icons
     * and the primary dark color.
     */
    private fun setStatusBar(isLight: Boolean) {
        // Each branch runs only on a real change, so repeated calls with the same value do
        // nothing.
        if (isLight && !isStatusBarLight) {
            isStatusBarLight = true
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = Color.WHITE
        } else if (!isLight && isStatusBarLight) {
            isStatusBarLight = false
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            window.statusBarColor = getColor(R.color.colorPrimaryDark)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the result to PermissionUtils with the activity, so it can match the request code
        // it used.
        PermissionUtils.checkPermissionRequestCode(
            this,
            requestCode,
            permissions,
            grantResults
        )
    }

    override fun onDestroy() {
        val koin = KoinInjector.koin()
        // Disconnects the mission server mediator before the activity is torn down.
        koin.get<AggregateServerMediator>().disconnect()

        super.onDestroy()
    }

    /**
     * Camera output URI per request code; the capture result is read from here rather than from
     * the returned intent.
     */
    private var takePhotoUriMap: MutableMap<Int, Uri> = mutableMapOf()

    /**
     * Pending single-URI callers keyed by request code; each entry is removed when its result
     * arrives.
     */
    private val uriResultMap: MutableMap<Int, Continuation<Uri>> = mutableMapOf()

    /**
     * Pending URI-set callers keyed by request code, used by both image pickers.
     */
    private val multiUriResultMap: MutableMap<Int, Continuation<Set<Uri>>> = mutableMapOf()

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (uriResultMap.containsKey(requestCode)) {
                val continuation = uriResultMap[requestCode]!!
                val uri: Uri? = when {
                    // For a photo request the pre-created output URI wins; otherwise the returned
                    // intent's data is used, and with neither the caller gets an exception.
                    takePhotoUriMap.containsKey(requestCode) -> {
                        takePhotoUriMap[requestCode]
                    }
                    resultData != null -> {
                        resultData.data
                    }
                    else -> {
                        null
                    }
                }
                // Entries are cleared before resuming, so a later result with the same code finds
                // nothing.
                takePhotoUriMap.remove(requestCode)
                uriResultMap.remove(requestCode)

                if (uri != null) {
                    continuation.resume(uri)
                } else {
                    val exception = Exception("Couldn't create URI")
                    continuation.resumeWithException(exception)
                }
            } else if (multiUriResultMap.containsKey(requestCode)) {
                val continuation = multiUriResultMap[requestCode]!!
                multiUriResultMap.remove(requestCode)
                val uriSet = mutableSetOf<Uri>()
                val data = resultData?.data
                val clipData = resultData?.clipData
                // Multiple picks arrive as clipData and a single pick as data. Example: three
                // images selected give clipData.itemCount = 3 and a set of three URIs.
                if (clipData != null) {
                    for (i in 0 until clipData.itemCount) {
                        val item = clipData.getItemAt(i)
                        uriSet.add(item.uri)
                    }
                } else if (data != null) {
                    uriSet.add(data)
                }

                if (uriSet.isNotEmpty()) {
                    continuation.resume(uriSet)
                } else {
                    val exception = Exception("No URIs Found")
                    continuation.resumeWithException(exception)
                }

            }
        } else {
            // Any non-OK result fails whichever caller waits on this code; codes no map holds are
            // only passed to super.
            takePhotoUriMap.remove(requestCode)
            val exception = Exception("Activity result cancelled")
            uriResultMap.remove(requestCode)?.resumeWithException(exception)
            multiUriResultMap.remove(requestCode)?.resumeWithException(exception)
        }

        super.onActivityResult(requestCode, resultCode, resultData)
    }

    suspend fun createExternalFileUri(fileName: String, fileType: String, requestCode: Int): Uri {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = fileType
            putExtra(Intent.EXTRA_TITLE, fileName)
        }

        // The continuation is stored before launching so onActivityResult can find it under
        // requestCode.
        return suspendCoroutine { continuation ->
            uriResultMap[requestCode] = continuation
            startActivityForResult(intent, requestCode)
        }
    }

    suspend fun takePhoto(requestCode: Int, tempFile: File): Uri {
        val launchTakePhotoIntent: (Continuation<Uri>) -> Unit = { cont ->
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                // Wraps tempFile in a content URI under the app's FileProvider authority; it goes
                // out as EXTRA_OUTPUT so the camera writes the photo there.
                val uri = FileProvider.getUriForFile(this@NavigationHostActivity, "com.esri.responder.tennineone.fileProvider", tempFile)
                takePhotoUriMap[requestCode] = uri
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
            }
            uriResultMap[requestCode] = cont
            startActivityForResult(captureIntent, requestCode)
        }

        // With camera permission the capture starts at once; otherwise it starts only after the
        // grant, and a denial resumes the caller with an exception.
        return if (PermissionUtils.checkCameraPermissions()) {
            suspendCoroutine { cont ->
                launchTakePhotoIntent(cont)
            }
        } else {
            suspendCoroutine { cont ->
                PermissionUtils.requestCameraPermissions(
                    cameraPermissionsGranted = {
                        launchTakePhotoIntent(cont)
                    },
                    cameraPermissionsDenied = {
                        val exception = Exception(getString(R.string.permission_denied))
                        cont.resumeWithException(exception)
                    }
                )
            }
        }
    }

    suspend fun selectImage(requestCode: Int): Set<Uri> {
        return suspendCoroutine { continuation ->
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "image/*"
                // Single selection, but the result still comes back as a set, holding one URI on
                // success.
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
            }
            multiUriResultMap[requestCode] = continuation
            startActivityForResult(intent, requestCode)
        }
    }

    suspend fun selectImages(requestCode: Int): Set<Uri> {
        return suspendCoroutine { continuation ->
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "image/*"
                // Allows multiple selection; the URIs come back through clipData and are collected
                // into the set.
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
            multiUriResultMap[requestCode] = continuation
            startActivityForResult(intent, requestCode)
        }
    }
}
