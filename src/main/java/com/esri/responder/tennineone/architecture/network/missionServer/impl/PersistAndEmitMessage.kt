/*
 * Saves an incoming message flagged unread, then emits the message as received to receivedMessages
 * on the network dispatcher, after the database write.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.emitWithContext

internal suspend fun MissionServer.persistAndEmitMessage(message: Message) {
    db.messageDao.insertOrReplace(message.copy(isUnread = true))
    receivedMessages.emitWithContext(message, CoroutineDispatchers.NETWORK)
}
