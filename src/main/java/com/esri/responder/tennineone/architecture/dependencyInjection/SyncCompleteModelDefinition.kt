/*
 * Supplies a Koin definition that builds a SyncCompleteModel for one scene, pairing the caller's
 * scene identifier with a mediator from Koin.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.syncstatus.complete.SyncCompleteIntent
import com.esri.responder.tennineone.screen.syncstatus.complete.SyncCompleteModel
import org.koin.core.definition.Definition
import org.koin.core.qualifier.named

/**
 * The first resolution parameter must be the scene identifier as a String.
 */
val syncCompleteModelDefinition: Definition<MviModel<SyncCompleteModel.ViewState, SyncCompleteIntent.Action>> = { (sceneToSync: String) ->
    SyncCompleteModel(
        sceneToSync,
        mediator = get(named("MissionServer"))
    )
}
