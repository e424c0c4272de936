/*
 * Uploads a mission's locally stored messages, tasks and reports, and returns one SyncItem for
 * each category that had stored items: messages first, then tasks, then reports. Messages are sent
 * one at a time. Each sent copy is saved, and the stored copy is deleted by its original id. Tasks
 * and reports are synced together through syncTaskAndReports.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import android.util.Log

import com.esri.responder.tennineone.architecture.database.entity.common.SyncItem
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.common.util.logError

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

@Suppress("ComplexMethod")
internal suspend fun MissionServer.forwardStoredItemsBlock(coroutineScope: CoroutineScope,
                                                           storedMessages: List<Message>,
                                                           mission: Mission,
                                                           storedTasks: List<Task>,
                                                           storedReports: List<Report>,
                                                           storedReportForms: List<ReportForm>
): List<SyncItem> = with(coroutineScope) {
    // Categories with nothing stored add no entry, so all-empty input returns an empty list.
    val syncInformation = mutableListOf<SyncItem>()
    if (storedMessages.isNotEmpty()) {
        val deferredStoredMessageSync = async {
            // Fetch missed messages
            Log.d("MissionServer", "Sync Messages -> Fetch Missed Messages")
            // A failure here is logged and swallowed, so the stored messages are still forwarded.
            kotlin.runCatching { fetchMissedMessages(mission) }.getOrElse { it.logError() }

            // De-conflict
            Log.d("MissionServer", "Sync Messages -> De-Conflict")

            // Upload
            Log.d("MissionServer", "Sync Messages -> Forward")
            var successCounter = 0
            var failCounter = 0
            // If sending or saving throws, that message counts as a fail and its stored copy is
            // kept. For example, three stored messages with one failure give ChatMessageSync(2, 1,
            // 3).
            storedMessages.forEach { storedMessage ->
                kotlin.runCatching {
                    val sentMessage = sendMessage(storedMessage)
                    // Save the sent Message locally
                    db.messageDao.insertOrReplace(sentMessage)
                    sentMessage
                }.onSuccess {
                    // Delete the stored Message by its original id
                    db.messageDao.deleteById(storedMessage.id)
                    successCounter++
                }.onFailure { failCounter++ }
            }

            SyncItem.ChatMessageSync(successCounter, failCounter, storedMessages.size)
        }
        syncInformation.add(deferredStoredMessageSync.await())
    }

    if (storedTasks.isNotEmpty() || storedReports.isNotEmpty()) {
        // One call syncs tasks and reports together and returns both summaries. Each summary is
        // added only if its category had stored items.
        val (taskSyncInfo, reportSyncInfo) = async {
            syncTaskAndReports(mission, storedTasks, storedReports, storedReportForms)
        }.await()

        if (storedTasks.isNotEmpty()) {
            syncInformation.add(taskSyncInfo)
        }

        if (storedReports.isNotEmpty()) {
            syncInformation.add(reportSyncInfo)
        }
    }

    syncInformation
}
