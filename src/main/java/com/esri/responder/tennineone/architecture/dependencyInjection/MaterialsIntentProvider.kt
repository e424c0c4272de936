/*
 * Koin definition that returns a fresh MaterialsIntent on every call, typed as the generic
 * MviIntent for materials actions; neither the scope nor any definition parameter is used.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.missionOverview.missionMaterials.MaterialsIntent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object MaterialsIntentProvider :
    Function2<Scope, DefinitionParameters, MviIntent<MaterialsIntent.Action>> {

    override fun invoke(scope: Scope, it: DefinitionParameters): MviIntent<MaterialsIntent.Action> {
        return MaterialsIntent()
    }
}
