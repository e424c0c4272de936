/*
 * Supplies the placeholder screen's model to Koin. It is built only from the Screen passed as the
 * first definition parameter, and no dependencies are fetched from the scope.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.placeHolder.PlaceholderIntent
import com.esri.responder.tennineone.screen.placeHolder.PlaceholderModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * [Scope] definition of the [MviModel] for application specific [PlaceholderModel].
 *
 * @see [PlaceholderModel]
 */
internal object PlaceholderModelDefinition
    : Function2<Scope, DefinitionParameters, MviModel<PlaceholderModel.ViewState, PlaceholderIntent.Action>> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): MviModel<PlaceholderModel.ViewState, PlaceholderIntent.Action> {
        // A positional read: the caller must pass the Screen first, and any other type fails at
        // this assignment.
        val screen: Screen = parameters.component1()
        return PlaceholderModel(screen = screen)
    }
}
