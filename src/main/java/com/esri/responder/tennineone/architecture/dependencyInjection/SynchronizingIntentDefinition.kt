/*
 * Supplies a Koin definition that constructs a new SynchronizingIntent on each call, typed as an
 * MviIntent of its Action.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.syncstatus.synchronizing.SynchronizingIntent
import org.koin.core.definition.Definition

val synchronizingIntentDefinition: Definition<MviIntent<SynchronizingIntent.Action>> = {
    SynchronizingIntent()
}
