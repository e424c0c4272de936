/*
 * Builds the reports for a group of report forms. Each form is paired with the layer whose map key
 * equals the form id, that layer is queried with responderReportQuery, and every feature is
 * converted, together with its attachments, into a Report. Forms without a layer are skipped.
 */
package com.esri.responder.tennineone.architecture.network.arcgis.impl

import com.esri.responder.tennineone.architecture.database.entity.arcgis.ArcGISData
import com.esri.responder.tennineone.architecture.database.entity.arcgis.FeatureLayerInfo
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.network.arcgis.getArcGISAttachments
import com.esri.responder.tennineone.architecture.network.arcgis.queryFeatures
import com.esri.responder.tennineone.architecture.network.arcgis.responderReportQuery
import com.esri.responder.tennineone.architecture.network.arcgis.toReport

/* Queries the reports of every report form that has a matching layer */
internal class GetReportsCoroutine(
    private val reportForms: Set<ReportForm>,
    private val arcGISData: ArcGISData

) {

    /**
     * For example, forms {A, B} with layerInfos holding only A means only A's layer is queried.
     * Equal reports from different forms collapse in the final set.
     */
    suspend fun run(layerInfos: Map<String, FeatureLayerInfo.LayerInfo>): Set<Report> =
        reportForms.mapNotNull { form ->
            layerInfos[form.id]?.let { form to it }
        }.flatMap { reportForm ->
            reportForm.second.queryFeatures(
                responderReportQuery
            ).second.mapNotNull { feature ->
                val attachments = feature.getArcGISAttachments()
                // toReport may return null, and mapNotNull drops that feature.
                feature.toReport(
                    arcGISData,
                    reportForm.first,
                    attachments
                )
            }
        }.toSet()


}
