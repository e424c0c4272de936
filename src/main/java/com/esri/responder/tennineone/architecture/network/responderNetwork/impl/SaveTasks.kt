package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.Task

internal suspend fun ResponderNetworkImpl.saveTasks(missionId: String?, result: List<Task>) {
    // A null missionId throws before any task is deleted.
    val oldTasks = db.taskDao.getAllByMissionId(missionId!!)
    val newTaskIds = result.map { it.id }
    // Drop stored tasks that are no longer part of the result
    oldTasks.forEach { old ->
        if (!newTaskIds.contains(old.id)) {
            db.taskDao.deleteById(old.id)
        }
    }
    // With an empty result, every stored task of this mission is removed.
    db.taskDao.insertOrReplace(result)
}
