/*
 * Koin factory that returns a new MissionDetailsIntent every time it runs. It depends on nothing
 * from the scope and reads none of the definition parameters it receives.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.missionOverview.details.MissionDetailsIntent

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MissionDetailsIntentFactory : Function2<Scope, DefinitionParameters, MviIntent<MissionDetailsIntent.Action>> {
    override fun invoke(scope: Scope, it: DefinitionParameters): MviIntent<MissionDetailsIntent.Action> = MissionDetailsIntent()
}
