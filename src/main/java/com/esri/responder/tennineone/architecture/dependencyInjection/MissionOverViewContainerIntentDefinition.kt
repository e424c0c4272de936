/*
 * Koin definition lambda that constructs a MissionOverViewContainerIntent on each call, typed as
 * MviIntent of its Action.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.missionOverview.MissionOverViewContainerIntent
import org.koin.core.definition.Definition

val MissionOverViewContainerIntentDefinition: Definition<MviIntent<MissionOverViewContainerIntent.Action>> = {
    MissionOverViewContainerIntent()
}
