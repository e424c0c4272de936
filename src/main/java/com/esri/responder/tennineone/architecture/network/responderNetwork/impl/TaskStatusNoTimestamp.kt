/*
 * Timestamp resolver for task status info that returns null for every item, so no task status is
 * ever dated.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import java.time.Instant

internal object TaskStatusNoTimestamp : (ResponderFileTransferMediator.TaskStatusInfo) -> Instant? {
    override fun invoke(info: ResponderFileTransferMediator.TaskStatusInfo): Instant? {
        return null
    }
}
