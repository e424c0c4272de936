package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.feature.bluetooth.BluetoothMediator
import com.esri.responder.tennineone.feature.bluetooth.smartButton.BackgroundFlic2ButtonStateListener
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.ModuleDeclaration

/**
 * Every definition of the app, under the qualifier its users request: `named(Screen.X.name)` for
 * the MVI triples, the infrastructure types by type or by the name their users ask for.
 */
val responderAppModuleDeclaration: ModuleDeclaration = {
    // App start: coordinator, MVI infrastructure, splash
    single(definition = SharedPreferencesRepositoryDefinition)
    single(definition = PortalUrlRepositoryFactory)

    // Database layer

    // Sign-in

    // Portal data

    // Mission server client

    // Mesh radio and smart button
    single<BluetoothMediator>(named("Flic2")) { BackgroundFlic2ButtonStateListener(androidContext()) }

    // Common views and utilities

    // Screens: mission list and mission overview

    // Screens: messages

    // Screens: mission map and its tools

    // Screens: reports and tasks

    // Screens: settings, about, QR code, sync status, placeholder
}
