/*
 * Koin definition lambda that creates a new MissionListIntent per call, typed as MviIntent of its
 * Action.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.missionList.MissionListIntent
import org.koin.core.definition.Definition

val MissionListIntentDefinition: Definition<MviIntent<MissionListIntent.Action>> = {
    MissionListIntent()
}
