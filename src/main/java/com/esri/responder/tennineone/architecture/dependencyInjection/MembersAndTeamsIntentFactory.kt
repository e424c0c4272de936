/*
 * Koin factory that produces a new MembersAndTeamsIntent on each call. Neither the scope nor the
 * definition parameters are used, so every resolution gives an independent intent instance.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.missionOverview.membersAndTeams.MembersAndTeamsIntent

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MembersAndTeamsIntentFactory : Function2<Scope, DefinitionParameters, MviIntent<MembersAndTeamsIntent.Action>> {
    override fun invoke(scope: Scope, it: DefinitionParameters): MviIntent<MembersAndTeamsIntent.Action> = MembersAndTeamsIntent()
}
