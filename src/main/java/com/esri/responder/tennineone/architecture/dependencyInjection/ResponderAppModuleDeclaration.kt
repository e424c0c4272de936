package com.esri.responder.tennineone.architecture.dependencyInjection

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

    // Common views and utilities

    // Screens: mission list and mission overview

    // Screens: messages

    // Screens: mission map and its tools

    // Screens: reports and tasks

    // Screens: settings, about, QR code, sync status, placeholder
}
