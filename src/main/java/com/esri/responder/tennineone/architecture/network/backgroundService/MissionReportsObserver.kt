/*
 * Collects mission reports, looks up each report's form by reportFormId and passes both to
 * processReport. Reports whose form is not in the database are dropped without notice.
 */
package com.esri.responder.tennineone.architecture.network.backgroundService

import kotlinx.coroutines.flow.collect

internal class MissionReportsObserver(private val service: ResponderService) {
    suspend fun observe() {
        service.aggregateServer.missionReports.collect { value ->
            service.setNotificationIconAsTransceiving()
            service.db.reportFormDao.getById(value.reportFormId)?.let { reportForm ->
                service.processReport(reportForm, value)
            }
        }
    }
}
