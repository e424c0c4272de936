/*
 * Uploads locally stored tasks and reports for a mission after checking them against the server's
 * current tasks, then returns success and failure counts for each kind. Server tasks, report forms
 * and reports are fetched first, and findConflicts splits the local items into plain tasks, plain
 * reports, conflicting items and task–report pairs. Each group is sent in turn, and every server
 * reply replaces the matching local row. The four counters are shared by all the lambdas below and
 * are read once at the end.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import android.util.Log
import com.esri.responder.tennineone.architecture.database.entity.common.SyncItem
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.esri.responder.tennineone.common.util.logError
import com.esri.responder.tennineone.common.util.syncAttachments

/**
 * Runs the task–report deconfliction sync loop.
 *
 * Returns a Pair of ([SyncItem.TaskSync], [SyncItem.ReportSync]) with the success and failure counts.
 */
internal suspend fun MissionServer.syncTaskAndReports(
    mission: Mission,
    storedTasks: List<Task>,
    storedReports: List<Report>,
    storedReportForms: List<ReportForm>,
): Pair<SyncItem.TaskSync, SyncItem.ReportSync> {

    var taskSyncSuccess = 0
    var taskSyncFail = 0
    var reportSyncSuccess = 0
    var reportSyncFail = 0

    // If any fetch throws, the whole sync is skipped and only logged, so every count stays zero
    // while the totals still report the stored sizes.
    runCatching {
        Log.d("MissionServer", "Sync Task & Reports -> Fetch Tasks, Reports, ReportForms")
        val syncedTasksFromServer = network.getTasks(mission.id, false).map { it.syncAttachments() }
        val syncedReportFormsFromServer = network.getReportForms(mission.id)
        // Reports are fetched and their attachments synced; only the tasks feed the deconfliction
        val syncedReportsFromServer =
            network.getReports(mission.id, syncedReportFormsFromServer).map { it.syncAttachments() }
        // Only the server tasks leave this block; the reports are fetched here just so their
        // attachments get synced.
        syncedTasksFromServer
    }.onSuccess { syncedTasksFromServer ->
        Log.d("MissionServer", "Sync Task & Reports -> Deconflict")
        val conflictResult = findConflicts(storedTasks, syncedTasksFromServer, storedReports)

        for (task in conflictResult.tasks) {
            runCatching {
                // The server's copy may carry a different id, so the old row is deleted by the
                // local id before the returned task is inserted; otherwise the unsynced row would
                // remain beside it.
                val newTask = sendTask(task)
                db.taskDao.deleteById(task.id)
                db.taskDao.insertOrReplace(newTask)
                newTask
            }.onSuccess { taskSyncSuccess++ }
                .onFailure { taskSyncFail++ }
        }
        // Remove local tasks that conflict and count them as failed
        db.taskDao.deleteByIds(conflictResult.tasksWithConflicts.map { it.id }.toSet())
        // Conflicting tasks are never sent, so each one adds one failure.
        taskSyncFail += conflictResult.tasksWithConflicts.size

        for (report in conflictResult.reports) {
            // The report's form is looked up only to decide whether a successful upload is
            // broadcast as a sensor report.
            val reportForm = storedReportForms.find { it.id == report.reportFormId }!!
            runCatching {
                val newReport = sendReport(report)
                db.reportDao.deleteById(report.id)
                db.reportDao.insertOrReplace(newReport)
                newReport
            }.onSuccess { newReport ->
                reportSyncSuccess++
                if (reportForm.type == ReportForm.Type.SENSOR) {
                    // Successfully uploaded sensor reports are pushed to receivedReports on the
                    // network dispatcher.
                    receivedReports.emitWithContext(newReport, CoroutineDispatchers.NETWORK)
                }
            }.onFailure { reportSyncFail++ }
        }
        // Remove local reports that conflict and count them as failed
        db.reportDao.deleteByIds(conflictResult.reportsWithConflicts.map { it.id }.toSet())
        reportSyncFail += conflictResult.reportsWithConflicts.size

        // A task and the report that depends on it go up in one call, and the outcome counts once
        // for tasks and once for reports.
        for ((task, report) in conflictResult.dependantTaskReportMap) {
            val reportForm = storedReportForms.find { it.id == report.reportFormId }!!
            runCatching {
                val pair = sendTaskWithReport(task, report)
                db.taskDao.deleteById(task.id)
                db.taskDao.insertOrReplace(pair.first)
                db.reportDao.deleteById(report.id)
                db.reportDao.insertOrReplace(pair.second)
                pair
            }.onSuccess { pair ->
                taskSyncSuccess++
                reportSyncSuccess++
                if (reportForm.type == ReportForm.Type.SENSOR) {
                    receivedReports.emitWithContext(pair.second, CoroutineDispatchers.NETWORK)
                }
            }.onFailure {
                taskSyncFail++
                reportSyncFail++
            }
        }
    }.onFailure { it.logError() }

    // Example: with 3 stored tasks, 2 sent successfully and 1 conflicting, the result is
    // TaskSync(2, 1, 3).
    return SyncItem.TaskSync(taskSyncSuccess, taskSyncFail, storedTasks.size) to
        SyncItem.ReportSync(reportSyncSuccess, reportSyncFail, storedReports.size)
}
