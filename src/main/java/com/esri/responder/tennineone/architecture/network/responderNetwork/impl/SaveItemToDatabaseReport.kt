/*
 * Hands a single Report to reportDao.insertOrReplace; a null report fails at the cast without
 * writing.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.Report

internal fun ResponderNetworkImpl.saveItemToDatabaseReport(result: Report?) {
  db.reportDao.insertOrReplace(result as Report)
}
