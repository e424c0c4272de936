/*
 * Shows the splash layout without a toolbar and navigates once the model names the next screen.
 */
package com.esri.responder.tennineone.screen.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named

/**
 * Shown while the first screen is decided, without a toolbar.
 */
class SplashView : MviFragment<SplashModel.ViewState, SplashIntent.Action>() {

    /**
     * The splash hides the toolbar entirely.
     */
    override val toolbarState = NavigationHostActivity.ToolbarState(isVisible = false)

    /**
     * Model and intent are looked up under the SPLASH qualifier and told apart by their types.
     */
    override fun createMviComponent(): MviComponent<SplashModel.ViewState, SplashIntent.Action> =
        MviComponent(
            getKoin().get(named(Screen.SPLASH.name)),
            getKoin().get(named(Screen.SPLASH.name))
        )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.splash_layout, container, false)

    override fun render(viewState: SplashModel.ViewState) {
        // SplashModel fills nextScreen with a SingleRetrieval TransientValue once it has chosen
        // the portal login or the mission list; getValue hands that screen to
        // MainCoordinator.showDestination.
        viewState.nextScreen.getValue { screen -> MainCoordinator.showDestination(screen) }
    }
}
