/*
 * Singleton click listener that behaves like OpenSettingsOverviewClick: any click, whatever the
 * view, opens the settings overview screen.
 */
package com.esri.responder.tennineone.screen.missionMap

import android.view.View
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen

internal object OpenSettingsOverviewClickAlt : View.OnClickListener {
    override fun onClick(it: View?) {
        MainCoordinator.showDestination(Screen.SETTINGS_OVERVIEW)
    }
}
