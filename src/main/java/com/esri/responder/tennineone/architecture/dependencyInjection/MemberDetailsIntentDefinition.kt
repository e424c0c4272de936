/*
 * Supplies the member details screen's intent to Koin: as a Function2 of scope and parameters it
 * matches Koin's definition lambda, and each call creates a new MemberDetailsIntent.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.missionOverview.memberDetails.MemberDetailsIntent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * [Scope] definition of the [MviIntent] for application specific [MemberDetailsIntent].
 *
 * @see [MemberDetailsIntent]
 */
internal object MemberDetailsIntentDefinition : Function2<Scope, DefinitionParameters, MviIntent<MemberDetailsIntent.Action>> {
    /**
     * Reads neither the scope nor the parameters, so it resolves with no parameters.
     */
    override fun invoke(scope: Scope, it: DefinitionParameters): MviIntent<MemberDetailsIntent.Action> {
        return MemberDetailsIntent()
    }
}
