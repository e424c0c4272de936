/*
 * Koin definition that returns a fresh TeamsAndMembersSelectIntent on every call, typed as the
 * generic MviIntent for teams-and-members selection actions; neither the scope nor the definition
 * parameters are read.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.teamsAndMembers.TeamsAndMembersSelectIntent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object TeamsAndMembersSelectIntentProvider :
    Function2<Scope, DefinitionParameters, MviIntent<TeamsAndMembersSelectIntent.Action>> {

    override fun invoke(
        scope: Scope,
        it: DefinitionParameters
    ): MviIntent<TeamsAndMembersSelectIntent.Action> {
        return TeamsAndMembersSelectIntent()
    }
}
