/*
 * Koin definition that builds an AboutModel around the ResponderSessionInfoRepository resolved
 * from the same container, exposed only as an MviModel of its view state and action.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.settings.about.AboutIntent
import com.esri.responder.tennineone.screen.settings.about.AboutModel
import org.koin.core.definition.Definition

val AboutModelDefinition: Definition<MviModel<AboutModel.ViewState, AboutIntent.Action>> = {
    AboutModel(get<ResponderSessionInfoRepository>())
}
