package com.esri.responder.tennineone.architecture.dependencyInjection

import android.app.Activity
import org.koin.core.Koin
import org.koin.core.KoinApplication

object KoinInjector {
    private lateinit var koinApplication: KoinApplication
    private var isActivitySet = false

    fun setKoinApplicationContext(koinApplication: KoinApplication) {
        this.koinApplication = koinApplication
    }

    fun setKoinActivityContext(activity: Activity) {
        // Only the first call registers an activity; later calls are ignored.
        // setKoinApplicationContext must run first, or the lateinit access throws.
        if (!isActivitySet) {
            koinApplication = koinApplication.androidActivity(activity)
            isActivitySet = true
        }
    }

    fun koin(): Koin = koinApplication.koin
}
