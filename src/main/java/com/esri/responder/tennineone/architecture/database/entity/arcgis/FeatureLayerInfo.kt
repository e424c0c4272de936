/*
 * Describes the feature service layers a mission uses and maps an incoming layer URL back to a
 * message type or report form. Fixed layers cover chat, tasks, tracks, presence and logs, while
 * report layers are keyed by report form ID and default to an empty map.
 */
package com.esri.responder.tennineone.architecture.database.entity.arcgis

import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessageType

data class FeatureLayerInfo(val communications: LayerInfo,
                            val tasks: LayerInfo,
                            val tracks: LayerInfo,
                            val lastKnownLocation: LayerInfo,
                            val presence: LayerInfo,
                            val lastKnownPresence: LayerInfo,
                            val log: LayerInfo,
                            val reportFormInfoSet : Set<ReportFormInfo>,
                            val reportFormIdReportLayerInfoMap : Map<String,LayerInfo> = mapOf()) {

    data class LayerInfo(val layerId: Long, val layerName : String, val featureIdFieldName : String,  val featureServiceUrl : String)

    data class ReportFormInfo(val reportFormId : String, val isActive : Boolean)

    /**
     * Branches are tried top to bottom, so if two layers share a URL the earlier one wins. Report
     * URLs are collected afresh on each call, and a URL that matches nothing gives UNKNOWN.
     */
    fun getServerMessageType(layerUrl : String) : ServerMessageType {
        return when (layerUrl) {
            communications.featureServiceUrl -> ServerMessageType.CHAT
            tasks.featureServiceUrl -> ServerMessageType.TASK
            tracks.featureServiceUrl, lastKnownLocation.featureServiceUrl  -> ServerMessageType.TRACK
            presence.featureServiceUrl, lastKnownPresence.featureServiceUrl-> ServerMessageType.PRESENCE
            log.featureServiceUrl-> ServerMessageType.INFO
            in reportFormIdReportLayerInfoMap.values.map { reportLayerInfo -> reportLayerInfo.featureServiceUrl } -> ServerMessageType.REPORT
            else -> ServerMessageType.UNKNOWN
        }
    }

    /**
     * Returns the key of the first report layer whose URL matches, or null when none does.
     */
    fun getReportFormId(layerUrl: String) : String? = reportFormIdReportLayerInfoMap.entries.firstOrNull() { it.value.featureServiceUrl == layerUrl }?.key

    fun getReportLayerInfo(reportFormId : String) : LayerInfo? = reportFormIdReportLayerInfoMap.entries.firstOrNull() { it.key == reportFormId }?.value
}
