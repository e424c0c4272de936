/*
 * Saves one Task via taskDao.insertOrReplace; passing null throws at the cast, so no DAO call is
 * made.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.Task

internal fun ResponderNetworkImpl.saveItemToDatabaseTask(result: Task?) {
  db.taskDao.insertOrReplace(result as Task)
}
