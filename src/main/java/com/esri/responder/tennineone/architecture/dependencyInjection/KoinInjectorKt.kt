@file:JvmName("KoinInjectorKt")

package com.esri.responder.tennineone.architecture.dependencyInjection

import android.app.Activity
import org.koin.android.error.MissingAndroidContextException
import org.koin.core.KoinApplication
import org.koin.core.logger.Level
import org.koin.core.scope.Scope
import org.koin.dsl.module

fun KoinApplication.androidActivity(activity: Activity): KoinApplication {
    if (koin.logger.isAt(Level.INFO)) {
        koin.logger.info("[init] declare Android Activity")
    }

    // Loads a module binding the activity as a single, so later Activity lookups return this
    // instance. It overrides the binding of an earlier activity.
    koin.loadModules(listOf(module(override = true) {

            single<Activity> { activity }
    }))


    return this
}

fun Scope.androidActivity(): Activity {
    return try {
        get<Activity>()
    } catch (e: Exception) {
        throw MissingAndroidContextException(
                "Can't resolve Activity instance. \"Please use KoinApplication.androidActivity(activity: Activity) in onCreate() of your Main Activity\"")
    }
}
