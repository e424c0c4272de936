package com.esri.responder.tennineone.architecture.dependencyInjection

import android.app.Activity
import org.koin.core.Koin
import org.koin.core.KoinApplication

object KoinInjector {
    private lateinit var koinApplication: KoinApplication

    fun setKoinApplicationContext(koinApplication: KoinApplication) {
        this.koinApplication = koinApplication
    }

    fun setKoinActivityContext(activity: Activity) {
        // Each activity replaces the one registered before it (a recreated activity included).
        // setKoinApplicationContext must run first, or the lateinit access throws.
        koinApplication = koinApplication.androidActivity(activity)
    }

    fun koin(): Koin = koinApplication.koin
}
