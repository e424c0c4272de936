package com.esri.responder.tennineone.architecture.database.impl.room

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.esri.responder.tennineone.architecture.database.SessionInfo
import com.esri.responder.tennineone.architecture.database.impl.room.dao.SessionInfoDao

/** Holds the signed-in user's session, apart from the mission data that signing out wipes. */
@Database(entities = [SessionInfo::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class SessionDatabase : RoomDatabase() {
    abstract fun sessionInfoDao(): SessionInfoDao
}
