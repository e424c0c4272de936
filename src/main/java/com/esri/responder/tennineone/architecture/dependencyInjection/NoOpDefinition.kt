/*
 * Provides a Koin definition whose body does nothing and returns Unit.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import org.koin.core.definition.Definition

val noOpDefinition: Definition<Unit> = {}
