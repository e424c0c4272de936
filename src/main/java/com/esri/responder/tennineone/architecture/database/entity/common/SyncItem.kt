/*
 * Counts successful, failed and total items for one sync category. The three subclasses carry
 * identical counters, so callers can tell task, report and chat message results apart only by
 * their class.
 */
package com.esri.responder.tennineone.architecture.database.entity.common

sealed class SyncItem(
    val syncSuccessItems: Int,
    val syncFailItems: Int,
    val syncItemsTotal: Int
) {
    class TaskSync(
        syncSuccessItems: Int,
        syncFailItems: Int,
        syncItemsTotal: Int
    ) : SyncItem(syncSuccessItems, syncFailItems, syncItemsTotal)

    class ReportSync(
        syncSuccessItems: Int,
        syncFailItems: Int,
        syncItemsTotal: Int
    ) : SyncItem(syncSuccessItems, syncFailItems, syncItemsTotal)

    class ChatMessageSync(
        syncSuccessItems: Int,
        syncFailItems: Int,
        syncItemsTotal: Int
    ) : SyncItem(syncSuccessItems, syncFailItems, syncItemsTotal)
}
