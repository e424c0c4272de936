/*
 * Supplies the TeamsAndMembersSelectView to Koin, typed as an MviBottomSheetDialog. It gives the
 * view the Bundle passed as the first definition parameter as its arguments.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import android.os.Bundle

import com.esri.responder.tennineone.architecture.mvi.impl.MviBottomSheetDialog
import com.esri.responder.tennineone.screen.teamsAndMembers.TeamsAndMembersSelectIntent
import com.esri.responder.tennineone.screen.teamsAndMembers.TeamsAndMembersSelectModel
import com.esri.responder.tennineone.screen.teamsAndMembers.TeamsAndMembersSelectView

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object TeamsAndMembersSelectViewFactory :
    Function2<Scope, DefinitionParameters, MviBottomSheetDialog<TeamsAndMembersSelectModel.ViewState, TeamsAndMembersSelectIntent.Action>> {

    /**
     * A new view is created on each call with its arguments already set, so anything that reads
     * them later sees the caller's Bundle. The scope is not used.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MviBottomSheetDialog<TeamsAndMembersSelectModel.ViewState, TeamsAndMembersSelectIntent.Action> =
        parameters.component1<Bundle>().let { arguments ->
            TeamsAndMembersSelectView().apply { this.arguments = arguments }
        }
}
