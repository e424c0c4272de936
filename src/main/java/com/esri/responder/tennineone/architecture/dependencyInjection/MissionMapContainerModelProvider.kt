/*
 * Koin definition that builds a new MissionMapContainerModel on every call, exposed as the generic
 * MviModel for mission-map state and actions, combining three caller-supplied values with six
 * dependencies resolved from the scope.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.missionMap.MissionMapContainerIntent
import com.esri.responder.tennineone.screen.missionMap.MissionMapContainerModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

object MissionMapContainerModelProvider :
    Function2<Scope, DefinitionParameters, MviModel<MissionMapContainerModel.ViewState, MissionMapContainerIntent.Action>> {

    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): MviModel<MissionMapContainerModel.ViewState, MissionMapContainerIntent.Action> {
        // Parameters are read by position: the mission id first and required, then an organization
        // id and a geo envelope string that may both be null, so callers must pass them in this
        // order.
        val (missionId: String, organizationId: String?, geoEnvelope: String?) = parameters
        // The first four dependencies are resolved by type alone, while the last two use the named
        // qualifiers "Flic2" and "GoTenna", so definitions registered under exactly those names
        // must exist.
        return MissionMapContainerModel(
            missionId,
            organizationId,
            geoEnvelope,
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(named("Flic2")),
            scope.get(named("GoTenna"))
        )
    }
}
