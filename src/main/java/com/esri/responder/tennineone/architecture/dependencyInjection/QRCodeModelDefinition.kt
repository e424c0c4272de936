/*
 * Koin definition that builds a QRCodeModel around the ResponderSessionInfoRepository resolved
 * from the same container, exposed only as an MviModel of its view state and action.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.settings.qrCode.QRCodeIntent
import com.esri.responder.tennineone.screen.settings.qrCode.QRCodeModel
import org.koin.core.definition.Definition

val QRCodeModelDefinition: Definition<MviModel<QRCodeModel.ViewState, QRCodeIntent.Action>> = {
    QRCodeModel(get<ResponderSessionInfoRepository>())
}
