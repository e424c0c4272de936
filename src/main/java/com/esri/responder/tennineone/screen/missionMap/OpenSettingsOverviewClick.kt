/*
 * Stateless singleton click listener that ignores the clicked view and navigates through the main
 * coordinator to the settings overview screen.
 */
package com.esri.responder.tennineone.screen.missionMap

import android.view.View
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen

internal object OpenSettingsOverviewClick : View.OnClickListener {
    override fun onClick(it: View?) {
        MainCoordinator.showDestination(Screen.SETTINGS_OVERVIEW)
    }
}
