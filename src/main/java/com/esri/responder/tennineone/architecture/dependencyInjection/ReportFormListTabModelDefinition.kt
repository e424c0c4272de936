/*
 * Builds the report form list tab model for Koin from one String supplied by the caller and the
 * database mediator found in the scope.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.screen.report.reportFormList.ReportFormListTabIntent
import com.esri.responder.tennineone.screen.report.reportFormList.ReportFormListTabModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin MVI definition for the [ReportFormListTabModel].
 */
internal object ReportFormListTabModelDefinition : (Scope, DefinitionParameters) -> MviModel<ReportFormListTabModel.ViewState, ReportFormListTabIntent.Action> {
    /**
     * Unlike the mission report model, this one takes no network mediator. The String must be the
     * first definition parameter.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = ReportFormListTabModel(
        parameters.component1<String>(),
        scope.get<ResponderDatabaseMediator>()
    )
}
