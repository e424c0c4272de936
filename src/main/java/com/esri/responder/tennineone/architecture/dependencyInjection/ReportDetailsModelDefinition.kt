/*
 * Supplies a Koin definition that builds a ReportDetailsModel for one report from a caller-given
 * identifier and a database.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.report.reportDetails.ReportDetailsIntent
import com.esri.responder.tennineone.screen.report.reportDetails.ReportDetailsModel
import org.koin.core.definition.Definition

/**
 * The first resolution parameter must be the report's UUID as a String.
 */
val reportDetailsModelDefinition: Definition<MviModel<ReportDetailsModel.ViewState, ReportDetailsIntent.Action>> = { (reportUUID: String) ->
    ReportDetailsModel(
        reportUUID,
        db = get()
    )
}
