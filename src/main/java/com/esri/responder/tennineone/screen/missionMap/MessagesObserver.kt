package com.esri.responder.tennineone.screen.missionMap

import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import java.time.Instant
import kotlinx.coroutines.flow.collect

/**
 * Suspends for as long as the message flow emits.
 */
suspend fun MapItemsView.observeMessages() {
    db.messageDao.getAllByMissionIdObservable(missionId)
        .collect { messages ->
            /* Only update markers that will not become immediately "stale".
            * This prevents adding an item just to remove it later.
            */

            val thresholdInstant = Instant.now().plusSeconds(60)

            updateGeomessages(
                messages.filter {
                    // Non-geomessage types never reach the map; a message stale at exactly sixty
                    // seconds from now still passes.
                    it.messageType == Message.MessageType.GEOMESSAGE &&
                        it.staleTime >= thresholdInstant
                }
            )
        }
}
