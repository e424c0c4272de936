/*
 * Back-button listener for the toolbar that asks MainCoordinator to return to the previous
 * destination, ignoring the clicked view.
 */
package com.esri.responder.tennineone.screen.messages.chatConversation

import android.view.View
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator

internal object ToolbarBackClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        MainCoordinator.showPreviousDestination()
    }
}
