/*
 * Koin definition that creates a DropPointView fragment and sets the Bundle passed as the first
 * injection parameter as its fragment arguments.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import android.os.Bundle
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.screen.report.dropPoint.DropPointIntent
import com.esri.responder.tennineone.screen.report.dropPoint.DropPointModel
import com.esri.responder.tennineone.screen.report.dropPoint.DropPointView
import org.koin.core.definition.Definition

/**
 * `also` returns the same fragment after setting its arguments, so the caller gets the configured
 * view, typed only as the generic MviFragment.
 */
val DropPointViewDefinition: Definition<MviFragment<DropPointModel.ViewState, DropPointIntent.Action>> = { (arguments: Bundle) ->
    DropPointView().also { it.arguments = arguments }
}
