/*
 * Koin definition that builds SharedPreferencesRepositoryImpl from the Android context given to
 * Koin at startup, exposing it only as the SharedPreferencesRepository interface.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.database.SharedPreferencesRepository
import com.esri.responder.tennineone.architecture.database.impl.SharedPreferencesRepositoryImpl
import org.koin.android.ext.koin.androidContext
import org.koin.core.definition.Definition

val SharedPreferencesRepositoryDefinition: Definition<SharedPreferencesRepository> = {
    SharedPreferencesRepositoryImpl(androidContext())
}
