/*
 * Koin definition that returns a fresh MissionMapContainerIntent on every call, typed as the
 * generic MviIntent for mission-map actions; the scope and definition parameters are both ignored.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.missionMap.MissionMapContainerIntent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object MissionMapContainerIntentProvider :
    Function2<Scope, DefinitionParameters, MviIntent<MissionMapContainerIntent.Action>> {

    override fun invoke(
        scope: Scope,
        it: DefinitionParameters
    ): MviIntent<MissionMapContainerIntent.Action> {
        return MissionMapContainerIntent()
    }
}
