/*
 * Builds the report form model for Koin by combining four values supplied by the caller with three
 * services resolved from the scope. The parameters are read by position: three Strings, then a
 * Location. A lookup with parameters (a, b, c, loc) therefore passes a as the first constructor
 * argument and loc as the fourth.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.screen.report.reportForm.ReportFormIntent
import com.esri.responder.tennineone.screen.report.reportForm.ReportFormModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ReportFormModelProvider
    : (Scope, DefinitionParameters) -> MviModel<ReportFormModel.ViewState, ReportFormIntent.Action> {
    // The scope lookups follow the constructor order: session repository, database mediator,
    // network mediator. Swapping two of the String parameters would still compile but would pass
    // the wrong values.
    override fun invoke(
            scope: Scope,
            definitionParameters: DefinitionParameters
    ): MviModel<ReportFormModel.ViewState, ReportFormIntent.Action> =
            ReportFormModel(
                    definitionParameters.component1<String>(),
                    definitionParameters.component2<String>(),
                    definitionParameters.component3<String>(),
                    definitionParameters.component4<Location>(),
                    scope.get<ResponderSessionInfoRepository>(),
                    scope.get<ResponderDatabaseMediator>(),
                    scope.get<ResponderNetworkMediator>()
            )
}
