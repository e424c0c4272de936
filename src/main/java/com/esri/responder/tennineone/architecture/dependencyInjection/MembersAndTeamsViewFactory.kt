/*
 * Supplies the MembersAndTeamsView fragment to Koin. The first definition parameter is read as a
 * Bundle and set as the fragment's arguments, so the view gets its launch data through the
 * standard fragment arguments.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import android.os.Bundle

import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.screen.missionOverview.membersAndTeams.MembersAndTeamsIntent
import com.esri.responder.tennineone.screen.missionOverview.membersAndTeams.MembersAndTeamsModel
import com.esri.responder.tennineone.screen.missionOverview.membersAndTeams.MembersAndTeamsView

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MembersAndTeamsViewFactory :
    Function2<Scope, DefinitionParameters, MviFragment<MembersAndTeamsModel.ViewState, MembersAndTeamsIntent.Action>> {

    /**
     * A new fragment is created on each call; the scope is not used.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MviFragment<MembersAndTeamsModel.ViewState, MembersAndTeamsIntent.Action> =
        parameters.component1<Bundle>().let { arguments ->
            MembersAndTeamsView().apply { this.arguments = arguments }
        }
}
