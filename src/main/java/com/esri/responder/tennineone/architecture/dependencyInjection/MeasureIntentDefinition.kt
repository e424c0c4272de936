/*
 * Koin definition that builds a new MeasureIntent each time the lambda runs and exposes it only as
 * the generic MviIntent of its actions.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.measure.MeasureIntent
import org.koin.core.definition.Definition

val MeasureIntentDefinition: Definition<MviIntent<MeasureIntent.Action>> = {
    MeasureIntent()
}
