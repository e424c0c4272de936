package com.esri.responder.tennineone

import android.app.Application
import android.os.Handler
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.dependencyInjection.responderAppModule
import io.flic.flic2libandroid.Flic2Manager
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/**
 * Starts the app-wide Koin that both KoinInjector and the global Koin lookups use.
 */
class ResponderApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // A process holds one global Koin: one started by an earlier Application instance (a new
        // one per Robolectric test) is stopped first.
        stopKoin()
        val koinApplication = startKoin {
            androidContext(this@ResponderApplication)
            modules(responderAppModule)
        }
        KoinInjector.setKoinApplicationContext(koinApplication)

        // The smart button manager, before anything calls Flic2Manager.getInstance().
        Flic2Manager.initAndGetInstance(applicationContext, Handler(mainLooper))
    }
}
