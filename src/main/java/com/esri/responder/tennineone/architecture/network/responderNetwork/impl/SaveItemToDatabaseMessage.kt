/*
 * Passes one Message to messageDao.insertOrReplace; a null message makes the cast throw before any
 * write.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.Message

internal fun ResponderNetworkImpl.saveItemToDatabaseMessage(result: Message?) {
  db.messageDao.insertOrReplace(result as Message)
}
