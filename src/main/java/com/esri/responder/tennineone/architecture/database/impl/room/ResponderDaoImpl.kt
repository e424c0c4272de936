package com.esri.responder.tennineone.architecture.database.impl.room

/**
 * With a reified T the caller omits the Class; for example, createResponderDaoImpl<Task>(db)
 * passes Task::class.java.
 */
inline fun <reified T> createResponderDaoImpl(db: AppDatabase) : ResponderDaoImpl<T> {
    return ResponderDaoImpl(db, T::class.java)
}
