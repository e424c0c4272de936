/*
 * Hands the whole fetched ArcGISData list to missionArcGISDataDao.deleteAllAndSave; an empty list
 * is passed through as is.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.database.entity.arcgis.ArcGISData

internal fun ResponderNetworkImpl.saveListToDatabaseArcGISData(result: List<ArcGISData>) {
  db.missionArcGISDataDao.deleteAllAndSave(result)
}
