/*
 * Builds the member details fragment for Koin. The only input is a Bundle given as the first
 * definition parameter, which is attached as the fragment's arguments. The fragment is returned
 * unattached.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import android.os.Bundle
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.screen.missionOverview.memberDetails.MemberDetailsIntent
import com.esri.responder.tennineone.screen.missionOverview.memberDetails.MemberDetailsModel
import com.esri.responder.tennineone.screen.missionOverview.memberDetails.MemberDetailsView
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * [Scope] definition of the [MviFragment] for application specific [MemberDetailsView].
 */
internal object MemberDetailsViewDefinition
    : Function2<Scope, DefinitionParameters, MviFragment<MemberDetailsModel.ViewState, MemberDetailsIntent.Action>> {

    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): MviFragment<MemberDetailsModel.ViewState, MemberDetailsIntent.Action> {
        // A positional read: the caller must pass the Bundle first, and a missing or differently
        // typed value fails at this assignment.
        val bundle: Bundle = parameters.component1()

        return MemberDetailsView().apply {
            // This is set before the fragment is attached, as Android requires, so the arguments
            // survive when the platform recreates the fragment.
            arguments = bundle
        }
    }
}
