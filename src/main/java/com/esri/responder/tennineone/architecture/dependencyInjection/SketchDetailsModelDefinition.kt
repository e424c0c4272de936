/*
 * Supplies the sketch details model to Koin. The first definition parameter, a String, becomes the
 * model's message id, and the database and session info repository are resolved from the calling
 * scope.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.sketchDetails.SketchDetailsIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.sketchDetails.SketchDetailsModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * [Scope] definition of the [MviModel] for application specific [SketchDetailsModel].
 */
internal object SketchDetailsModelDefinition
    : Function2<Scope, DefinitionParameters, MviModel<SketchDetailsModel.ViewState, SketchDetailsIntent.Action>> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): MviModel<SketchDetailsModel.ViewState, SketchDetailsIntent.Action> {
        val key: String = parameters.component1()
        // Each scope.get() resolves the type of the argument it fills, so both types must be
        // registered in Koin or construction fails.
        return SketchDetailsModel(
            messageId = key,
            db = scope.get(),
            sessionInfoRepository = scope.get(),
        )
    }
}
