/*
 * Stores one ArcGISData item through its DAO's insertOrReplace; a null item makes the cast throw.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.database.entity.arcgis.ArcGISData

internal fun ResponderNetworkImpl.saveItemToDatabaseArcGISData(result: ArcGISData?) {
  db.missionArcGISDataDao.insertOrReplace(result as ArcGISData)
}
