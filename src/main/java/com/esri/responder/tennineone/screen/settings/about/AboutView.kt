/*
 * Renders the installed app version and the session's portal and user, each one falling back to
 * the unknown string when it is missing.
 */
package com.esri.responder.tennineone.screen.settings.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import org.koin.android.ext.android.get
import org.koin.core.qualifier.named

/**
 * Shows the app version and the portal and user of the current session.
 */
class AboutView : MviFragment<AboutModel.ViewState, AboutIntent.Action>() {

    override val toolbarState: NavigationHostActivity.ToolbarState
        get() = NavigationHostActivity.ToolbarState(title = getString(R.string.about), showBackButton = true)

    /**
     * Both arguments use the same qualifier; the expected types, model first and then intent, pick
     * the two bindings.
     */
    override fun createMviComponent(): MviComponent<AboutModel.ViewState, AboutIntent.Action> =
        MviComponent(get(named(Screen.SETTINGS_ABOUT.name)), get(named(Screen.SETTINGS_ABOUT.name)))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.about_layout, container, false)

    override fun render(viewState: AboutModel.ViewState) {
        // A state that arrives while there is no view is skipped.
        val view = view ?: return
        val context = requireContext()
        // runCatching turns a failed package lookup into null, and a null versionName also falls
        // back to unknown.
        val version = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
        view.findViewById<TextView>(R.id.about_version_textView).text = version ?: getString(R.string.unknown)
        view.findViewById<TextView>(R.id.about_portal_textView).text = viewState.portalUrl ?: getString(R.string.unknown)
        // Full name and user name go on separate lines. There is one line if either is null, as
        // with (null, userName), which shows only the user name, and unknown if both are null.
        view.findViewById<TextView>(R.id.about_user_textView).text =
            listOfNotNull(viewState.fullName, viewState.userName).joinToString("\n").ifEmpty { getString(R.string.unknown) }
    }
}
