/*
 * Declares every portal read and write as a suspend call that returns the app's database entities
 * rather than runtime types. Most calls take the ArcGISData of a mission, fetched together with it
 * by getMissions or getMission. Reads return lists or sets, and the send calls return the entity
 * as stored on the server.
 */
package com.esri.responder.tennineone.architecture.network.arcgis

import com.esri.responder.tennineone.architecture.database.entity.arcgis.ArcGISData
import com.esri.responder.tennineone.architecture.database.entity.arcgis.FeatureLayerInfo
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.LocationTrack
import com.esri.responder.tennineone.architecture.database.entity.mission.Material
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.OfflineMapArea
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import java.time.Instant

/**
 * The portal side of the app's data: mission items, groups and users, and the mission's feature
 * services (query, add, update, attachments), converted to the app's entities.
 */
interface PortalNetworkMediator {

    /**
     * Each mission comes paired with its ArcGISData, which the other calls then take as input.
     */
    suspend fun getMissions(): List<Pair<Mission, ArcGISData>>

    suspend fun getMission(missionId: String): Pair<Mission, ArcGISData>

    suspend fun getMissionMembers(arcGISData: ArcGISData): List<Member>

    suspend fun getMissionTeams(mission: Mission, arcGISData: ArcGISData): List<Team>

    suspend fun getMissionMaterials(missionId: String, arcGISData: ArcGISData): List<Material>

    suspend fun getMissionMapAreas(mission: Mission): List<OfflineMapArea>

    /**
     * The LayerInfo paired with each form is the receiver that queryFeatures, createAndAddFeature
     * and updateFeature extend.
     */
    suspend fun getReportForms(missionId: String, arcGISData: ArcGISData): List<Pair<ReportForm, FeatureLayerInfo.LayerInfo>>

    /**
     * Only the given report forms are read, so reports of any form not in the set are not
     * returned.
     */
    suspend fun getReports(arcGISData: ArcGISData, reportForms: Set<ReportForm>): Set<Report>

    suspend fun getTasks(arcGISData: ArcGISData): Set<Task>

    /**
     * The since and until instants bound the messages fetched.
     */
    suspend fun getMessages(arcGISData: ArcGISData, since: Instant, until: Instant): Set<Message>

    suspend fun getMemberPresence(arcGISData: ArcGISData): List<MemberPresence>

    /**
     * Attachment here is the app entity, and its Source selects which kind of attachment is read.
     */
    suspend fun getAttachments(missionId: String, source: Attachment.Source, arcGISData: ArcGISData): Set<Attachment>

    /**
     * The String-keyed result has the shape of createAndAddFeatures' result, which is keyed by
     * FeatureProperties.sourceId.
     */
    suspend fun sendLocationTracks(arcGISData: ArcGISData, items: List<LocationTrack>): Map<String, LocationTrack>

    suspend fun sendMessage(arcGISData: ArcGISData, message: Message): Message

    suspend fun sendReport(arcGISData: ArcGISData, report: Report, reportForm: ReportForm): Report

    /**
     * Unlike the other calls, this one takes no ArcGISData, only the task.
     */
    suspend fun updateTask(task: Task): Task
}
