/*
 * Provides the MissionDetailsView fragment to Koin. It reads a Bundle from the first definition
 * parameter and assigns it to the new fragment's arguments before returning the fragment.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import android.os.Bundle

import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.screen.missionOverview.details.MissionDetailsIntent
import com.esri.responder.tennineone.screen.missionOverview.details.MissionDetailsModel
import com.esri.responder.tennineone.screen.missionOverview.details.MissionDetailsView

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MissionDetailsViewFactory :
    Function2<Scope, DefinitionParameters, MviFragment<MissionDetailsModel.ViewState, MissionDetailsIntent.Action>> {

    /**
     * The arguments are set inside apply, so the fragment is fully configured before the caller
     * receives it. The scope is unused.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MviFragment<MissionDetailsModel.ViewState, MissionDetailsIntent.Action> =
        parameters.component1<Bundle>().let { arguments ->
            MissionDetailsView().apply { this.arguments = arguments }
        }
}
