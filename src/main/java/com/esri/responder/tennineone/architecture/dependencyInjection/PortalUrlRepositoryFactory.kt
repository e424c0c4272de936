/*
 * Koin factory for the PortalUrlRepository binding. It wraps the SharedPreferencesRepository
 * resolved from the scope in a PortalUrlRepositoryImpl and ignores definition parameters.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.database.SharedPreferencesRepository
import com.esri.responder.tennineone.architecture.database.entity.common.PortalUrlRepository
import com.esri.responder.tennineone.architecture.database.impl.PortalUrlRepositoryImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PortalUrlRepositoryFactory : Function2<Scope, DefinitionParameters, PortalUrlRepository> {

    /**
     * The return type is the interface, so code that resolves this binding sees only
     * PortalUrlRepository, not the implementation class.
     */
    override fun invoke(scope: Scope, it: DefinitionParameters): PortalUrlRepository = PortalUrlRepositoryImpl(scope.get<SharedPreferencesRepository>())
}
