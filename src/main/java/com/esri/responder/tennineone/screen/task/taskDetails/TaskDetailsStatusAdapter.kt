/*
 * Backs the task status spinner with a status list fixed when the adapter is built. getPosition
 * and getItem map between statuses and rows. getView and getDropDownView both fill a single text
 * row with the status's string.
 */
package com.esri.responder.tennineone.screen.task.taskDetails

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.mission.Task

/**
 * The statuses a task can be set to, as the rows of the task details status spinner; the task's
 * own status is listed too when it is none of them.
 */
class TaskDetailsStatusAdapter(task: Task) : BaseAdapter() {

    /**
     * The four settable statuses, in this order. A task that is UNSUPPORTED gets that status as a
     * fifth and last row, so the spinner can still show it.
     */
    private val statuses = listOf(Task.Status.ASSIGNED, Task.Status.IN_PROGRESS, Task.Status.PAUSED, Task.Status.COMPLETED)
        .let { if (task.status in it) it else it + task.status }

    /**
     * Gives -1 for a status not in the list.
     */
    fun getPosition(status: Task.Status): Int = statuses.indexOf(status)

    override fun getCount(): Int = statuses.size

    override fun getItem(position: Int): Task.Status = statuses[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        row(android.R.layout.simple_spinner_item, position, convertView, parent)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        row(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent)

    private fun row(layout: Int, position: Int, convertView: View?, parent: ViewGroup): TextView {
        // Reuses the recycled view when one is given; the cast needs a TextView at the root of
        // both platform layouts.
        val view = (convertView ?: LayoutInflater.from(parent.context).inflate(layout, parent, false)) as TextView
        view.setText(
            when (statuses[position]) {
                Task.Status.ASSIGNED -> R.string.task_status_assigned
                Task.Status.IN_PROGRESS -> R.string.task_status_in_progress
                Task.Status.PAUSED -> R.string.task_status_paused
                Task.Status.COMPLETED -> R.string.task_status_completed
                // The when lists every status and has no else, so a new Status value must get a
                // string here.
                Task.Status.UNSUPPORTED -> R.string.unsupported
            }
        )
        return view
    }
}
