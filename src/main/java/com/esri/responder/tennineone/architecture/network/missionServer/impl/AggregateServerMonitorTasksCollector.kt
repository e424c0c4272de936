/*
 * Relays mission server tasks into the aggregate server's taskStream, reading the current
 * statusStream value for each task; tasks that arrive under any other status are dropped, not
 * queued.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.network.missionServer.AggregateServerMediator

import kotlinx.coroutines.flow.FlowCollector

internal class AggregateServerMonitorTasksCollector(
   private val lambda: AggregateServerMonitorTasks
) : FlowCollector<Task> {
   override suspend fun emit(value: Task) {
      // Only forward mission server tasks while connected to the mission server
      when (lambda.server.statusStream.value) {
         is AggregateServerMediator.ServerStatus.ResponderServer -> lambda.server.taskStream.emit(value)
         else -> {}
      }
   }

}
