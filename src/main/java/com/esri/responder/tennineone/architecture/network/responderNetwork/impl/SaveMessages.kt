/*
 * Stores messages through messageDao.insertOrReplace; unlike the other savers here, it takes no
 * mission id.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.Message

internal suspend fun ResponderNetworkImpl.saveMessages(result: List<Message>) {
    db.messageDao.insertOrReplace(result)
}
