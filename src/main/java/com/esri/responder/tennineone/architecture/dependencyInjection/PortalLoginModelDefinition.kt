/*
 * Koin definition that builds a PortalLoginModel from two scope dependencies and takes no caller
 * parameters.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.portalLogin.PortalLoginIntent
import com.esri.responder.tennineone.screen.portalLogin.PortalLoginModel
import org.koin.core.definition.Definition
import org.koin.core.qualifier.named

/**
 * The first `get()` is unqualified, while the second must match a definition registered under the
 * qualifier named "Flic2".
 */
val PortalLoginModelDefinition: Definition<MviModel<PortalLoginModel.ViewState, PortalLoginIntent.Action>> = {
    PortalLoginModel(get(), get(named("Flic2")))
}
