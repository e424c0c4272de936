/*
 * Shows the mission's tasks as rows inflated into a plain LinearLayout. The model comes from Koin
 * with the mission id, and swipes and row taps become actions. Render redraws the whole list,
 * shows any error through MainCoordinator and opens a task's details when the model hands one
 * back.
 */
package com.esri.responder.tennineone.screen.task.taskList

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import com.esri.responder.tennineone.common.util.putScreenArgs
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * The mission's tasks (Args.MISSION_ID); pull to refresh, tap to open the task's details.
 */
class TaskListView : MviFragment<TaskListModel.ViewState, TaskListIntent.Action>() {

    /**
     * Read from the arguments on first use and then kept.
     */
    private val missionId by lazy { arguments.getRequiredScreenArgs(Screen.Args.MISSION_ID) }

    /**
     * Lazy, so getString runs only when the toolbar state is first read and not at construction,
     * when no context is attached yet.
     */
    override val toolbarState by lazy {
        NavigationHostActivity.ToolbarState(title = getString(R.string.tasks), showBackButton = true)
    }

    override fun createMviComponent(): MviComponent<TaskListModel.ViewState, TaskListIntent.Action> =
        MviComponent(
            getKoin().get(named(Screen.TASK_LIST.name)) { parametersOf(missionId) },
            getKoin().get(named(Screen.TASK_LIST.name))
        )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.task_list_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<SwipeRefreshLayout>(R.id.task_list_swipeRefreshLayout).setOnRefreshListener {
            performAction(TaskListIntent.Action.Refresh)
        }
    }

    override fun render(viewState: TaskListModel.ViewState) {
        val view = view ?: return
        // The spinner follows isLoading, so it also turns during the first refresh, which the
        // model starts by itself.
        view.findViewById<SwipeRefreshLayout>(R.id.task_list_swipeRefreshLayout).isRefreshing = viewState.isLoading
        view.findViewById<TextView>(R.id.task_list_empty_textView).visibility =
            if (viewState.tasks.isEmpty()) View.VISIBLE else View.GONE
        val list = view.findViewById<LinearLayout>(R.id.task_list_linearLayout)
        // Every render drops all rows and inflates one per task again, so row views hold no state
        // between renders.
        list.removeAllViews()
        viewState.tasks.forEach { task ->
            val row = layoutInflater.inflate(R.layout.task_list_item_layout, list, false)
            row.findViewById<TextView>(R.id.task_list_item_title_textView).text =
                task.title ?: getString(R.string.default_task_title)
            row.findViewById<TextView>(R.id.task_list_item_description_textView).text = task.description
            // The tap only sends ViewTask; navigation waits for the model to return the task in
            // viewTask below.
            row.setOnClickListener { performAction(TaskListIntent.Action.ViewTask(task)) }
            list.addView(row)
        }

        viewState.error.getValue { MainCoordinator.handleNetworkErrorMessage(it) }

        // Opens the task details with this mission's id and the returned task's id.
        viewState.viewTask.getValue { task ->
            MainCoordinator.showDestination(Screen.TASK_DETAILS, Bundle()
                .putScreenArgs(Screen.Args.MISSION_ID, missionId)
                .putScreenArgs(Screen.Args.TASK_ID, task.id))
        }
    }
}
