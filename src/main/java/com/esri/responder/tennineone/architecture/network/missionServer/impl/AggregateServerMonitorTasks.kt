/*
 * run feeds each task received from the mission server into AggregateServerMonitorTasksCollector
 * and suspends during collection.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package com.esri.responder.tennineone.architecture.network.missionServer.impl

internal class AggregateServerMonitorTasks(val server: AggregateServer) {
   suspend fun run() {
      server.missionServer.receivedTasks.collect(AggregateServerMonitorTasksCollector(this))
   }

}
