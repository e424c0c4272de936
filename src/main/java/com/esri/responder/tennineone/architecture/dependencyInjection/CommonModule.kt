/*
 * Builds the app's Koin module from the shared responderAppModuleDeclaration lambda.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import org.koin.dsl.module

val responderAppModule = module(moduleDeclaration = responderAppModuleDeclaration)
