/*
 * Koin definition that builds a new MaterialsModel on every call, exposed as the generic MviModel
 * for materials state and actions, and ignores definition parameters.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.missionOverview.missionMaterials.MaterialsIntent
import com.esri.responder.tennineone.screen.missionOverview.missionMaterials.MaterialsModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object MaterialsModelProvider :
    Function2<Scope, DefinitionParameters, MviModel<MaterialsModel.ViewState, MaterialsIntent.Action>> {

    override fun invoke(
        scope: Scope,
        it: DefinitionParameters
    ): MviModel<MaterialsModel.ViewState, MaterialsIntent.Action> {
        // Each of the four constructor arguments is resolved from the scope by the type the
        // constructor expects, so each type needs a matching definition reachable from this scope.
        return MaterialsModel(
            scope.get(), scope.get(), scope.get(), scope.get()
        )
    }
}
