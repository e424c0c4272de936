/*
 * Declares the Room database that holds fourteen entity tables and gives out one DAO for each of
 * them. Room generates the concrete subclass, so callers get an instance from Room's builder and
 * reach every table through the abstract getters. The shared Converters class supplies the column
 * mappings for the non-primitive fields of all these entities.
 */
package com.esri.responder.tennineone.architecture.database.impl.room

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.esri.responder.tennineone.architecture.database.entity.arcgis.ArcGISData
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
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportSensor
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.database.impl.room.dao.ArcGISDataDao
import com.esri.responder.tennineone.architecture.database.impl.room.dao.AttachmentDao
import com.esri.responder.tennineone.architecture.database.impl.room.dao.LocationTrackDao
import com.esri.responder.tennineone.architecture.database.impl.room.dao.MaterialDao
import com.esri.responder.tennineone.architecture.database.impl.room.dao.MemberDao
import com.esri.responder.tennineone.architecture.database.impl.room.dao.MemberPresenceDao
import com.esri.responder.tennineone.architecture.database.impl.room.dao.MessageDao
import com.esri.responder.tennineone.architecture.database.impl.room.dao.MissionDao
import com.esri.responder.tennineone.architecture.database.impl.room.dao.OfflineMapAreaDao
import com.esri.responder.tennineone.architecture.database.impl.room.dao.ReportDao
import com.esri.responder.tennineone.architecture.database.impl.room.dao.ReportFormDao
import com.esri.responder.tennineone.architecture.database.impl.room.dao.ReportSensorDao
import com.esri.responder.tennineone.architecture.database.impl.room.dao.TaskDao
import com.esri.responder.tennineone.architecture.database.impl.room.dao.TeamDao

/**
 * Every class listed here becomes a table. Raise version 1, with a migration or a destructive
 * fallback, whenever the fields of any listed entity change; otherwise Room rejects the existing
 * on-disk schema when it opens. Because exportSchema is false, no schema JSON is written for
 * migration testing.
 */
@Database(
    entities = [ArcGISData::class, Attachment::class, Mission::class, Message::class, Team::class, Member::class,
        Material::class, Task::class, Report::class, ReportForm::class, OfflineMapArea::class, MemberPresence::class,
        LocationTrack::class, ReportSensor::class],
    version = 1,
    exportSchema = false
)
/**
 * Converters is registered at database level, so its conversions apply to every entity and DAO
 * here. A new field type needs a matching pair of converters added to that class.
 */
@TypeConverters(
    Converters::class
)
/**
 * Room generates the body of each getter. ResponderDaoImpl reaches only the mission, attachment,
 * member presence and ArcGIS data DAOs through them.
 */
abstract class AppDatabase: RoomDatabase() {
    abstract fun arcGISDataDao(): ArcGISDataDao
    abstract fun attachmentDao(): AttachmentDao
    abstract fun missionDao(): MissionDao
    abstract fun messageDao(): MessageDao
    abstract fun teamDao(): TeamDao
    abstract fun memberDao(): MemberDao
    abstract fun materialDao(): MaterialDao
    abstract fun taskDao(): TaskDao
    abstract fun reportDao(): ReportDao
    abstract fun reportFormDao(): ReportFormDao
    abstract fun offlineMapAreaDao(): OfflineMapAreaDao
    abstract fun memberPresenceDao(): MemberPresenceDao
    abstract fun locationTrackDao(): LocationTrackDao
    abstract fun reportSensorDao(): ReportSensorDao
}
