/*
 * Supplies a Koin definition that constructs a new ReportDetailsIntent on each call, typed as an
 * MviIntent of its Action.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.report.reportDetails.ReportDetailsIntent
import org.koin.core.definition.Definition

val reportDetailsIntentDefinition: Definition<MviIntent<ReportDetailsIntent.Action>> = {
    ReportDetailsIntent()
}
