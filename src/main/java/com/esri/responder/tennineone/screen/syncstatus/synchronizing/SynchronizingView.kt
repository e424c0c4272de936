/*
 * A progress dialog shown while a mission syncs. Its model comes from Koin with the mission id.
 * The dialog shows only the synchronizing layout, and render closes it once the model reports the
 * sync done.
 */
package com.esri.responder.tennineone.screen.syncstatus.synchronizing

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.mvi.impl.MviDialogFragment
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * Shown while the mission (Args.MISSION_ID) synchronizes; it closes itself when the sync is done.
 */
class SynchronizingView : MviDialogFragment<SynchronizingModel.ViewState, SynchronizingIntent.Action>() {

    override val toolbarState: NavigationHostActivity.ToolbarState? = null

    override fun createMviComponent(): MviFragment.MviComponent<SynchronizingModel.ViewState, SynchronizingIntent.Action> =
        MviFragment.MviComponent(
            getKoin().get(named(Screen.SYNCHRONIZING.name)) {
                parametersOf(arguments.getRequiredScreenArgs(Screen.Args.MISSION_ID))
            },
            getKoin().get(named(Screen.SYNCHRONIZING.name))
        )

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setView(R.layout.synchronizing_layout)
            .create()

    override fun render(viewState: SynchronizingModel.ViewState) {
        if (viewState.isDone) {
            // The done state can arrive after the fragment has saved its state, when a plain
            // dismiss would throw IllegalStateException.
            dismissAllowingStateLoss()
        }
    }
}
