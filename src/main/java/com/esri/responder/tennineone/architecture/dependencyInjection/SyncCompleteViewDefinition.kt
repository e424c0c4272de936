/*
 * Supplies a Koin definition that creates the SyncCompleteView dialog, attaches a caller-given
 * Bundle to it, and returns it as an MviDialogFragment.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import android.os.Bundle
import com.esri.responder.tennineone.architecture.mvi.impl.MviDialogFragment
import com.esri.responder.tennineone.screen.syncstatus.complete.SyncCompleteIntent
import com.esri.responder.tennineone.screen.syncstatus.complete.SyncCompleteModel
import com.esri.responder.tennineone.screen.syncstatus.complete.SyncCompleteView
import org.koin.core.definition.Definition

/**
 * The first resolution parameter must be the Bundle to attach.
 */
val syncCompleteViewDefinition: Definition<MviDialogFragment<SyncCompleteModel.ViewState, SyncCompleteIntent.Action>> = { (bundle: Bundle) ->
    SyncCompleteView().apply {
        // Bundles set as arguments are kept by Android when it recreates the dialog fragment.
        arguments = bundle
    }
}
