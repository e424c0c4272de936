/*
 * Koin definition that builds an OAuthMangerImpl, exposed as the OAuthManger interface, from
 * scope.androidActivity() and two further dependencies resolved from the scope by type; definition
 * parameters are ignored.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.network.arcgis.OAuthManger
import com.esri.responder.tennineone.architecture.network.arcgis.impl.OAuthMangerImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object OAuthMangerProvider :
    Function2<Scope, DefinitionParameters, OAuthManger> {

    override fun invoke(scope: Scope, it: DefinitionParameters): OAuthManger {
        return OAuthMangerImpl(
            scope.androidActivity(),
            scope.get(),
            scope.get()
        )
    }
}
