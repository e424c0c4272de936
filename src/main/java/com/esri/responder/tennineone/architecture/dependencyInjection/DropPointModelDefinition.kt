/*
 * Koin definition that builds a DropPointModel from two caller-supplied parameters plus one
 * dependency that `get()` resolves from the current Koin scope.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.report.dropPoint.DropPointIntent
import com.esri.responder.tennineone.screen.report.dropPoint.DropPointModel
import org.koin.core.definition.Definition

/**
 * Parameters are destructured by position, so callers must pass the organization id first and the
 * drop point id second.
 */
val DropPointModelDefinition: Definition<MviModel<DropPointModel.ViewState, DropPointIntent.Action>> = { (organizationId: String, dropPointId: String) ->
    DropPointModel(organizationId, dropPointId, get())
}
