/*
 * Supplies a Koin definition that constructs a new PortalLoginIntent on each call, typed as an
 * MviIntent of its Action.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.portalLogin.PortalLoginIntent
import org.koin.core.definition.Definition

val portalLoginIntentDefinition: Definition<MviIntent<PortalLoginIntent.Action>> = {
    PortalLoginIntent()
}
