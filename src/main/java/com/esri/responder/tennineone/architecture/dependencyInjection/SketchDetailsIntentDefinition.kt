/*
 * Supplies the sketch details screen's intent to Koin: as a Function2 of scope and parameters it
 * fits Koin's definition type, and each call returns a new SketchDetailsIntent.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.sketchDetails.SketchDetailsIntent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * [Scope] definition of the [MviIntent] for application specific [SketchDetailsIntent].
 *
 * @see [SketchDetailsIntent]
 */
internal object SketchDetailsIntentDefinition : Function2<Scope, DefinitionParameters, MviIntent<SketchDetailsIntent.Action>> {
    /**
     * Uses neither the scope nor the parameters, so callers can resolve it without passing any.
     */
    override fun invoke(scope: Scope, it: DefinitionParameters): MviIntent<SketchDetailsIntent.Action> {
        return SketchDetailsIntent()
    }
}
