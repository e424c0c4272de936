/*
 * Turns Bluetooth smart-button actions into sensor reports. For each single, double or hold press,
 * it picks the mission's active sensor report forms whose triggers include that press. Once the
 * last known device location arrives, it creates one report per form and sends each on the network
 * scope. It then passes the server result, or the unsent report on failure, to processReport.
 */
package com.esri.responder.tennineone.architecture.network.backgroundService

import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.esri.responder.tennineone.architecture.database.entity.common.SensorIntegration
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.util.logError
import com.esri.responder.tennineone.common.util.toLocation
import com.esri.responder.tennineone.feature.bluetooth.BluetoothMediator
import com.esri.responder.tennineone.feature.bluetooth.smartButton.Flic2ButtonStateListener
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class SmartActionCollector(private val listener: SmartActionsStarter) :
    FlowCollector<BluetoothMediator.Action> {
    override suspend fun emit(value: BluetoothMediator.Action) {
        val action = value
        // Throws if the mission has no ArcGIS data row, and only forms marked active in its
        // feature layer info are eligible.
        val arcGISData =
            listener.service.db.missionArcGISDataDao.getById(listener.missionId)!!
        val reportFormIds =
            arcGISData.featureLayerInfo.reportFormInfoSet.filter { it.isActive }
                .map { it.reportFormId }
        // Each branch keeps the mission's forms that are active, of SENSOR type and whose
        // sensorInfo triggers hold the matching press. A null sensorInfo or trigger set excludes
        // the form. Any other action type throws IllegalArgumentException, so no report is made.
        val reportForms: List<ReportForm> = when (action) {
            is Flic2ButtonStateListener.Flic2SmartAction.Single ->
                listener.service.db.reportFormDao.getAllByMissionId(listener.missionId)
                    .filter {
                        it.id in reportFormIds && it.type == ReportForm.Type.SENSOR &&
                                it.settings.sensorInfo?.triggers?.contains(SensorIntegration.Trigger.SINGLE_PRESS) == true
                    }

            is Flic2ButtonStateListener.Flic2SmartAction.Double ->
                listener.service.db.reportFormDao.getAllByMissionId(listener.missionId)
                    .filter {
                        it.id in reportFormIds && it.type == ReportForm.Type.SENSOR &&
                                it.settings.sensorInfo?.triggers?.contains(SensorIntegration.Trigger.DOUBLE_PRESS) == true
                    }

            is Flic2ButtonStateListener.Flic2SmartAction.Hold ->
                listener.service.db.reportFormDao.getAllByMissionId(listener.missionId)
                    .filter {
                        it.id in reportFormIds && it.type == ReportForm.Type.SENSOR &&
                                it.settings.sensorInfo?.triggers?.contains(SensorIntegration.Trigger.HOLD) == true
                    }

            else -> throw IllegalArgumentException("$action type is not supported for this feature")
        }

        // The location request is asynchronous, so emit returns before any report is created or
        // sent.
        LocationServices.getFusedLocationProviderClient(listener.service)
            .lastLocation
            .addOnSuccessListener { location ->
                reportForms.map {
                    // With no last known location, the report falls back to Location(0.0, 0.0).
                    val reportLocation = location?.toLocation() ?: Location(0.0, 0.0)
                    // The cast below holds because the when above throws for every action that is
                    // not one of the three Flic2SmartAction cases.
                    listener.service.createReport(
                        listener.missionId,
                        it,
                        reportLocation,
                        (action as Flic2ButtonStateListener.Flic2SmartAction).button
                    )
                }.map { report ->
                    val reportForm = reportForms.find { form -> report.reportFormId == form.id }!!
                    // Each report is sent in its own coroutine on the service's NETWORK-dispatcher
                    // scope, so the sends run independently of one another.
                    listener.service.parentJob.scope(CoroutineDispatchers.NETWORK).launch {
                        // On success, the sendReport result is processed against its form. On
                        // failure, the error is logged and the locally created report is processed
                        // with the flag set to true.
                        runCatching {
                            listener.service.network.sendReport(report)
                        }.onSuccess {
                            listener.service.processReport(reportForm, it)
                        }.onFailure {
                            logError(it)
                            listener.service.processReport(
                                reportForm,
                                report,
                                true
                            )
                        }
                    }
                }
            }
    }
}
