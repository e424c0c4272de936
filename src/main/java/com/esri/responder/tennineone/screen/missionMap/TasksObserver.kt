/*
 * Draws the current user's open, unexpired mission tasks, refreshing on each database emission.
 */
package com.esri.responder.tennineone.screen.missionMap

import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import java.time.Instant
import kotlinx.coroutines.flow.collect

suspend fun MapItemsView.observeTasks() {
    db.taskDao.getAllByMissionIdObservable(missionId)
        .collect { tasks ->
            val now = Instant.now()
            // A task whose staleTime equals now is dropped, since the check is strict.
            updateTasks(tasks.filter {
                it.assigneeUserName == selfUser.userName &&
                    it.staleTime > now &&
                    it.status !in listOf(Task.Status.COMPLETED, Task.Status.UNSUPPORTED)
            })
        }
}
