/*
 * Koin definition lambda that creates a new QRCodeIntent per call, typed as MviIntent of
 * QRCodeIntent.Action.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.settings.qrCode.QRCodeIntent
import org.koin.core.definition.Definition

val QRCodeIntentDefinition: Definition<MviIntent<QRCodeIntent.Action>> = {
    QRCodeIntent()
}
