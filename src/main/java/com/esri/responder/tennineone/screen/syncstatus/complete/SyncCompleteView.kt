/*
 * A dialog reporting a finished sync, one line per synced item. Its MVI parts come from Koin under
 * the screen's qualifier, and the first of them is given the mission id from the arguments.
 * onCreateDialog builds the alert once, with an OK button that only dismisses it. Each render then
 * rewrites that alert's whole message from the view state.
 */
package com.esri.responder.tennineone.screen.syncstatus.complete

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.database.entity.common.SyncItem
import com.esri.responder.tennineone.architecture.mvi.impl.MviDialogFragment
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * Tells how many tasks, reports and chat messages of the mission (Args.MISSION_ID) were synced.
 */
class SyncCompleteView : MviDialogFragment<SyncCompleteModel.ViewState, SyncCompleteIntent.Action>() {

    override val toolbarState: NavigationHostActivity.ToolbarState? = null

    override fun createMviComponent(): MviFragment.MviComponent<SyncCompleteModel.ViewState, SyncCompleteIntent.Action> =
        MviFragment.MviComponent(
            getKoin().get(named(Screen.SYNC_COMPLETE.name)) {
                parametersOf(arguments.getRequiredScreenArgs(Screen.Args.MISSION_ID))
            },
            getKoin().get(named(Screen.SYNC_COMPLETE.name))
        )

    /**
     * The empty message at creation makes the alert lay out its message area. Without it, the
     * later setMessage calls in render would have no visible place for the text.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.sync_complete)
            .setMessage("")
            .setPositiveButton(R.string.ok_string) { dialog, _ -> dialog.dismiss() }
            .create()

    override fun render(viewState: SyncCompleteModel.ViewState) {
        // Gives one line per synced item, in list order, joined by newlines; an empty list gives
        // an empty message.
        val message = viewState.syncedItems.joinToString("\n") { item ->
            val kind = when (item) {
                is SyncItem.TaskSync -> R.string.sync_complete_tasks
                is SyncItem.ReportSync -> R.string.sync_complete_reports
                is SyncItem.ChatMessageSync -> R.string.sync_complete_messages
            }
            // Fills the kind's string with the success count and then the total, so a task sync of
            // 3 out of 5 gives the task string with 3 and 5.
            getString(kind, item.syncSuccessItems, item.syncItemsTotal)
        }
        (dialog as? AlertDialog)?.setMessage(message)
    }
}
