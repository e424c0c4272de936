/*
 * Supplies a Koin definition that creates the SynchronizingView dialog, attaches a caller-given
 * Bundle to it, and returns it typed as an MviDialogFragment.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import android.os.Bundle
import com.esri.responder.tennineone.architecture.mvi.impl.MviDialogFragment
import com.esri.responder.tennineone.screen.syncstatus.synchronizing.SynchronizingIntent
import com.esri.responder.tennineone.screen.syncstatus.synchronizing.SynchronizingModel
import com.esri.responder.tennineone.screen.syncstatus.synchronizing.SynchronizingView
import org.koin.core.definition.Definition

/**
 * The first resolution parameter must be the Bundle to attach.
 */
val synchronizingViewDefinition: Definition<MviDialogFragment<SynchronizingModel.ViewState, SynchronizingIntent.Action>> = { (bundle: Bundle) ->
    SynchronizingView().apply {
        // Bundles set as arguments are kept by Android when it recreates the dialog fragment.
        arguments = bundle
    }
}
