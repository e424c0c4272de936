/*
 * Maps a task status info to the tag of its status, giving one string per item from its status
 * alone.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator

internal object TaskStatusTagSelector : (ResponderFileTransferMediator.TaskStatusInfo) -> String {
    override fun invoke(info: ResponderFileTransferMediator.TaskStatusInfo): String {
        return info.status.tag
    }
}
