/*
 * Click listener that asks the shared map to reload on the UI dispatcher and shows a failure toast
 * when the reload returns false.
 */
package com.esri.responder.tennineone.screen.missionMap

import android.view.View
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.util.toast
import kotlinx.coroutines.launch

internal class RefreshMapClickListener(private val view: MissionMapContainerView) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Each click launches its own coroutine, so repeated clicks start separate reload
        // attempts.
        view.parentJob.scope(CoroutineDispatchers.UI).launch {
            if (!view.sharedMapViews.sharedMap.reloadMap()) {
                view.getString(R.string.events_notification_message_mission_map_update_failed).toast()
            }
        }
    }
}
