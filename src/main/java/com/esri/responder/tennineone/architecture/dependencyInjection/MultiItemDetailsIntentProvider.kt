/*
 * Supplies a new multi-item details intent on every lookup. It reads neither the scope nor the
 * parameters, so callers need to pass none.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.multiItemDetails.MultiItemDetailsIntent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MultiItemDetailsIntentProvider
    : (Scope, DefinitionParameters) -> MviIntent<MultiItemDetailsIntent.Action> {
    override fun invoke(scope: Scope, it: DefinitionParameters): MviIntent<MultiItemDetailsIntent.Action>
            = MultiItemDetailsIntent()
}
