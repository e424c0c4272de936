/*
 * Koin definition that creates a new MaterialsView fragment on every call, exposed as the generic
 * MviFragment for materials state and actions; the scope is unused and only the incoming Bundle is
 * passed on.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import android.os.Bundle
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.screen.missionOverview.missionMaterials.MaterialsIntent
import com.esri.responder.tennineone.screen.missionOverview.missionMaterials.MaterialsModel
import com.esri.responder.tennineone.screen.missionOverview.missionMaterials.MaterialsView
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object MaterialsViewProvider :
    Function2<Scope, DefinitionParameters, MviFragment<MaterialsModel.ViewState, MaterialsIntent.Action>> {

    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): MviFragment<MaterialsModel.ViewState, MaterialsIntent.Action> {
        // The Bundle comes from the first definition parameter by position and becomes the
        // fragment's arguments as-is; passing null leaves the fragment with no arguments.
        val (arguments: Bundle?) = parameters
        return MaterialsView().apply { this.arguments = arguments }
    }
}
