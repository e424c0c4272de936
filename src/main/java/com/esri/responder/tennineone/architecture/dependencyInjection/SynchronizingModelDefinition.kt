/*
 * Supplies a Koin definition that builds a SynchronizingModel for one scene from the caller's
 * scene identifier and a mediator from Koin.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.syncstatus.synchronizing.SynchronizingIntent
import com.esri.responder.tennineone.screen.syncstatus.synchronizing.SynchronizingModel
import org.koin.core.definition.Definition
import org.koin.core.qualifier.named

/**
 * The first resolution parameter must be the scene identifier as a String.
 */
val synchronizingModelDefinition: Definition<MviModel<SynchronizingModel.ViewState, SynchronizingIntent.Action>> = { (sceneToSync: String) ->
    SynchronizingModel(
        sceneToSync,
        mediator = get(named("MissionServer"))
    )
}
